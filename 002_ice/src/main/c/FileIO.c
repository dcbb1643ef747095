/* Native methods of nxm.ice.lib.FileIO: plain POSIX file I/O. Flag 4 of fopen asks for direct
   I/O (O_DIRECT); transfers whose memory, length or file position are not block-aligned go
   through the page cache. Handles are file descriptors plus one, so 0 means failure. */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define ALIGN 4096

JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_fopen (JNIEnv *env, jclass c, jstring jname, jint dir, jint flags) {
  const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
  int mode = (dir < 0)? O_RDONLY : (dir == 0)? O_RDWR : O_RDWR|O_CREAT|((dir == 1)? O_TRUNC : 0);
  int fd = open(name, mode | ((flags & 4)? O_DIRECT : 0), 0666);
  if (fd < 0 && (flags & 4) && errno == EINVAL) fd = open(name, mode, 0666); /* file system without direct I/O */
  (*env)->ReleaseStringUTFChars(env, jname, name);
  return (fd < 0)? 0 : fd + 1;
}

JNIEXPORT jlong JNICALL Java_nxm_ice_lib_FileIO_fseek (JNIEnv *env, jclass c, jint h, jlong off) {
  return lseek(h - 1, off, SEEK_SET);
}

JNIEXPORT void JNICALL Java_nxm_ice_lib_FileIO_fclose (JNIEnv *env, jclass c, jint h) {
  close(h - 1);
}

/* Moves n bytes between p and the file at its position. @return the bytes moved, -1 on error */
static int xfer (int fd, char *p, int n, int wr) {
  int fl = fcntl(fd, F_GETFL), total = 0;
  ssize_t k = 0;
  int plain = (fl & O_DIRECT) && ((((long)(intptr_t)p) | n | (long)lseek(fd, 0, SEEK_CUR)) & (ALIGN-1));
  if (plain) fcntl(fd, F_SETFL, fl & ~O_DIRECT);
  while (total < n) {
    k = wr? write(fd, p + total, n - total) : read(fd, p + total, n - total);
    if (k < 0 && errno == EINTR) continue;
    if (k <= 0) break;
    total += k;
  }
  if (plain) fcntl(fd, F_SETFL, fl);
  return (total == 0 && k < 0)? -1 : total;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_fread (JNIEnv *env, jclass c, jint h, jlong buf, jint off, jint n) {
  return xfer(h - 1, (char *)(intptr_t)buf + off, n, 0);
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_fwrite (JNIEnv *env, jclass c, jint h, jlong buf, jint off, jint n) {
  return xfer(h - 1, (char *)(intptr_t)buf + off, n, 1);
}

/* Array I/O goes through an aligned buffer, so that direct I/O can take it */
static jint xferArray (JNIEnv *env, jint h, jobject buf, jint off, jint n, int wr) {
  char *b, *a;
  int k;
  if (n <= 0) return 0;
  if (off < 0 || off + n > (*env)->GetArrayLength(env, buf) || posix_memalign((void **)&b, ALIGN, n)) return -1;
  if (wr) {
    a = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
    memcpy(b, a + off, n);
    (*env)->ReleasePrimitiveArrayCritical(env, buf, a, JNI_ABORT);
  }
  k = xfer(h - 1, b, n, wr);
  if (!wr && k > 0) {
    a = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
    memcpy(a + off, b, k);
    (*env)->ReleasePrimitiveArrayCritical(env, buf, a, 0);
  }
  free(b);
  return k;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_freadb (JNIEnv *env, jclass c, jint h, jobject buf, jint off, jint n) {
  return xferArray(env, h, buf, off, n, 0);
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_fwriteb (JNIEnv *env, jclass c, jint h, jobject buf, jint off, jint n) {
  return xferArray(env, h, buf, off, n, 1);
}

/* Java arrays serve as the I/O buffers as they are */
JNIEXPORT jbyteArray JNICALL Java_nxm_ice_lib_FileIO_allocBufferN (JNIEnv *env, jclass c, jbyteArray buf, jint bytes) {
  return buf;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_freeBufferN (JNIEnv *env, jclass c, jbyteArray buf) {
  return 0;
}
