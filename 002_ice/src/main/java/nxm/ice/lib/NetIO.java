package nxm.ice.lib;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import nxm.sys.lib.Native;

/**
 UDP network I/O on udp://host:port URLs, in Java for both forms: a receiver with Java arrays
 (open, recv, close), and sockets by handle that send from buffers in Native memory (nioOpen,
 nioAlloc, nioSend, nioFree, nioClose). An input binds to host:port, an output sends to it.
 **/
public class NetIO
 {
  public static int INPUT = 1, OUTPUT = 2, UDP = 4;

  private DatagramSocket sock;
  private ArrayList<DatagramSocket> socks = new ArrayList<DatagramSocket>();
  private byte[] sbuf = new byte[0];

  /** The flag chose a native library for the I/O; here it is always Java */
  public NetIO(boolean useNative)
   {
   }

  private static DatagramSocket socket(String url, int flags)
   {
    try
     {
      String hp = url.substring(url.indexOf("//")+2);
      int i = hp.indexOf('/');
      if (i >= 0) hp = hp.substring(0, i);
      i = hp.lastIndexOf(':');
      InetSocketAddress addr = new InetSocketAddress(hp.substring(0, i), Integer.parseInt(hp.substring(i+1)));
      if ((flags & INPUT) == 0)
       {
        DatagramSocket s = new DatagramSocket();
        s.connect(addr);
        return s;
       }
      DatagramSocket s = new DatagramSocket(null);
      s.setReuseAddress(true);
      s.setReceiveBufferSize(8 << 20);	// room for a burst from a sender not paced in real time
      s.setSoTimeout(10);
      s.bind(addr);
      return s;
     }
    catch (Exception e) { return null; }
   }

  /** Open the receiver (or a sender) on the URL; <=0 means failure */
  public int open(String url, int arg, int flags)
   {
    sock = socket(url, flags);
    return (sock == null) ? 0 : 1;
   }

  /** Receive one datagram into buf; 0 when none arrived just now, -1 when closed */
  public int recv(int arg, byte[] buf, int off, int len, int flags)
   {
    if (sock == null) return -1;
    DatagramPacket p = new DatagramPacket(buf, off, len);
    try
     {
      sock.receive(p);
      return p.getLength();
     }
    catch (SocketTimeoutException e) { return 0; }
    catch (Exception e) { return -1; }
   }

  public void close()
   {
    if (sock != null) sock.close();
    sock = null;
   }

  /** Open a socket on the URL; returns its handle, <=0 on failure */
  public int nioOpen(String url, int arg, int flags)
   {
    DatagramSocket s = socket(url, flags);
    if (s == null) return 0;
    socks.add(s);
    return socks.size();
   }

  /** A buffer of the given size in Native memory; its address */
  public long nioAlloc(int bytes)
   {
    return Native.alloc(bytes);
   }

  /** Send len bytes at address buf as one datagram */
  public int nioSend(int handle, int arg, long buf, int len, int flags)
   {
    if (sbuf.length < len) sbuf = new byte[len];
    Native.p2ja(buf, 0, sbuf, 0, len);
    try
     {
      socks.get(handle-1).send(new DatagramPacket(sbuf, 0, len));
      return len;
     }
    catch (Exception e) { return -1; }
   }

  public void nioFree(long buf)
   {
    Native.free(buf);
   }

  public void nioClose(int handle)
   {
    if (handle > 0 && socks.get(handle-1) != null) socks.set(handle-1, null).close();
   }
 }
