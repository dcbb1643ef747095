/*
 * Filters Ethernet frames one per call. UDP payloads of ICE, SDDS or VRT packets sent to the
 * chosen multicast address and stream id go by DMA to an output buffer. ICMP, IGMP, ARP and other
 * frames go whole to a status stream behind a report word, and a count report is sent every IPKTC
 * packets. myip, mcip, mcid and flags are shared across these steps. init sets defaults, set
 * adjusts them, and open turns default addresses into wildcard bits, so calls go in that order.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class PKT2DAT extends CoreFactory
{
	static public class JVM extends CORE
	{
		public JVM () { setFlow ( FLOW ); }
	}

	static public class CPU extends CoreNative
	{
		public native long alloc ();
		
		public CPU () { setFlow ( CORE.FLOW ); }
	}
	
	static public class VHS extends CoreNative
	{
		public native long alloc ();
		
		public VHS () { setFlow ( CORE.FLOW ); }
	}
	
	static public class ICE extends CoreNative
	{
		public native long alloc ();
		
		public ICE () { setFlow ( CORE.FLOW ); }
	}
	
	static public class CORE extends Core
	{
		/**
		 * Flow mode that all four variants pass to setFlow.
		 */
		public final static int FLOW = 3;
		public final static int IOCLKS = 2;
		public final static int SELFPACE = 2;
		public final static int BW = 64;
		public final static int PIBW = 32;
		public final static int POBW = 64;
		public final static int RW = 14;
		public final static int IPKTC = 1000;
		
		public final static int CW = 0x02;
		/**
		 * EtherTypes 0x0800 and 0x0806 as read in little-endian order, followed by IP protocol
		 * numbers.
		 */
		public final static int IP = 0x0008;
		public final static int ARP = 0x0608;
		public final static int ICMP = 0x01;
		public final static int IGMP = 0x02;
		public final static int TCP = 0x06;
		public final static int UDP = 0x11;
		
		/**
		 * Type codes written to bits 19..16 of a report word.
		 */
		public final static int RES_IPKT = 0x01;
		public final static int RES_OPKT = 0x02;
		public final static int RES_ARP = 0x03;
		public final static int RES_ICMP = 0x04;
		public final static int RES_IGMP = 0x05;
		public final static int RES_OTHER= 0x06;
		
		/**
		 * flags bits: 0 copies every UDP payload, 1 copies whole frames, 4 accepts any multicast
		 * address, 5 accepts any stream id, 6 accepts any destination for ICMP and IGMP, and 7
		 * reports other frames.
		 */
		int pkty, myip, mcip, mcid, flags, osel, ipkt, opkt;
		
		CoreComponent.Dma dma;
		
		public int set ( String key, CoreComponent.Value value )
		{
			if ( isMatch ( key, "L:PKTY" ) ) pkty = value.toL();
			else if ( isMatch ( key, "L:MYIP" ) ) myip = value.toL();
			else if ( isMatch ( key, "L:MCIP" ) ) mcip = value.toL();
			else if ( isMatch ( key, "L:MCID" ) ) mcid = value.toL();
			else if ( isMatch ( key, "L:FLAGS" ) ) { flags = value.toL(); }
			else if ( isMatch ( key, "L:OSEL" ) ) { osel = value.toL(); }
			else super.set ( key, value );
			
			return ( 0 );
		}

		public int get ( String key, CoreComponent.Value value )
		{		
			if ( isMatch ( key, "L:PKTY" ) ) value.fromL ( pkty );
			else if ( isMatch ( key, "L:MYIP" ) ) value.fromL ( myip );
			else if ( isMatch ( key, "L:MCIP" ) ) value.fromL ( mcip );
			else if ( isMatch ( key, "L:MCID" ) ) value.fromL ( mcid );
			else if ( isMatch ( key, "L:FLAGS" ) ) value.fromL ( flags );
			else super.get ( key, value );
	
			return ( 0 );
		}

		/**
		 * mcip and mcid default to all ones, which open turns into the any-address and any-id
		 * bits.
		 */
		public int init ()
		{
			mcip = 0xffffffff;
			mcid = 0xffff;
			pkty = 0;
			osel = 0;
			ipkt = 0;
			opkt = 0;
			
			return ( 0 );
		}
		
		public int open ()
		{
			dma = new CoreComponent.Dma ( RW, BW );
			
			if ( mcip == 0xffffffff ) flags |= 0x10;
			if ( mcid == 0xffff ) flags |= 0x20;
					
			return ( 0 );
		}
	
		/**
		 * Handles one packet per call: the length comes from si and the bytes from bi. Payload
		 * goes to bo at channel osel, and reports go to so.
		 */
		public int process ( CoreComponent.Buffer bi, CoreComponent.Stream si, CoreComponent.Buffer bo, CoreComponent.Stream so )			
		{
			if ( !si.rok ) return ( 0 );
			
			boolean	anymc = ( getBits ( flags, 4, 4 ) == 1 );
			boolean	anyid = ( getBits ( flags, 5, 5 ) == 1 );
			boolean	anyip = ( getBits ( flags, 6, 6 ) == 1 );
			boolean	othpkt = ( getBits ( flags, 7, 7 ) == 1 );
			boolean alludp = ( getBits ( flags, 0, 0 ) == 1 );
			boolean alleth = ( getBits ( flags, 1, 1 ) == 1 );
			
			boolean okICE = ( pkty == 0 || pkty == 1 );
			boolean okSDDS = ( pkty == 0 || pkty == 2 );
			boolean okVRT = ( pkty == 0 || pkty == 3 );
				
			int reslen = 0, restyp = 0; long by = 0;
			int ihdr = 0, offset = 0, length = 0, sid = 0;
			
			dma.setSwap ( false );
	
			int pktlen;
	
	     	long bx = bi.getX ( 16 );
	     	
	     	boolean isARP = ( getBits ( bx, 31, 16 ) == ARP ); 
	     	boolean isIP = ( getBits ( bx, 31, 16 ) == IP );
	     	
	     	bx = bi.getX ( 24 );
	
	     	boolean isUDP = isIP && getBits ( bx, 47, 40 ) == UDP;
	     	boolean isICMP = isIP && getBits ( bx, 47, 40 ) == ICMP;
	     	boolean isIGMP = isIP && getBits ( bx, 47, 40 ) == IGMP;
	     	
	     	bx = bi.getX ( 32 );
	     	
	     	int src = getBits ( bx, 31, 0 ); 
	     	int dest = getBits ( bx, 63, 32 ); 
	     	
	     	boolean isme = dest == myip;
	     	boolean ismc = dest == mcip;
	     	     		
			while ( !si.rok ) ;
			
			ipkt ++;
			pktlen = si.rdL();
			
			// Whole-frame mode copies pktlen bytes from the start, with ihdr and offset left at 0.
			if ( alleth ) {
				length = pktlen;
				
			} else if ( isUDP && ( ismc || anymc ) ) {
				ihdr = 44 + 4;
				
				bx = bi.getX ( ihdr );
				
				boolean isICE = okICE && ( getBits ( bx, 31, 0 ) == 0x676665 ); 
				// SDDS is recognised by length alone: 1136 bytes, with 1024 data bytes starting 56
				// bytes after ihdr.
				boolean isSDDS = okSDDS && ( pktlen == 1136 ); 
				boolean isVRT = okVRT && ( getBits ( bx, 7, 4 ) == 1 ) && ( getBits ( bx, 47, 32 ) == 0 );
				
				if ( alludp ) {
					length = pktlen - ihdr - 8;
					
				} else if ( isICE ) {
					offset = 0x40;
					length = pktlen - offset - 56;
					bx = bi.getX ( ihdr + 8 );
					sid = getBits ( bx, 63, 48 ); 
					
				} else if ( isSDDS ) {
					offset = 56;
					length = 1024;
					bx = bi.getX ( ihdr + 12 * 4 );
					sid = getBits ( bx, 63, 48 );
					dma.setSwap ( true );
						
				} else if ( isVRT ) {
					// Bit 3 lengthens the header to 28 bytes and bit 2 adds a trailer word. The
					// size field is byte-swapped and counts 32-bit words, so a raw size of 0x0001
					// with both bits set gives dlen 255 and length 255 * 4 - 28 = 992.
					boolean hasouid = getBits ( bx, 3, 3 ) == 1;
					int hastail = getBits ( bx, 2, 2 );
					
					offset = hasouid ? 28 : 20; 
					int dlen = bswap2 ( getBits ( bx, 31, 16 ) ) - hastail;
					
					sid = bswap2 ( getBits ( bx, 63, 48 ) );
					
					bx = bi.getX ( ihdr + 8 );
					boolean isLE = hasouid && getBits ( bx, 31, 24 ) == 0x77 && getBits ( bx, 23, 16 ) == 0x4d && getBits ( bx, 40, 40 ) == 0;
					
					length = ( dlen << 2 ) - offset;
					// Byte swap stays on unless the marker bytes and bit 40 show little-endian
					// data.
					dma.setSwap ( !isLE );
				}
	
				boolean isid = sid == mcid; 
				
				// The stream id check applies to every UDP branch; with alludp, sid stays 0.
				if ( !isid && !anyid ) length = 0; 
				
			} else if ( ( isICMP && isme | anyip ) ) {
				System.out.printf ( "Got ICMP pktlen=%d\n", pktlen );
				restyp = RES_ICMP;
				reslen = pktlen;
			
			} else if ( ( isIGMP && isme | anyip ) ) {
				System.out.printf ( "Got IGMP pktlen=%d\n", pktlen );
				restyp = RES_IGMP;
				reslen = pktlen;
								
			} else if ( isARP ) {
				System.out.printf ( "Got ARP pktlen=%d\n", pktlen );
				restyp = RES_ARP;
				reslen = pktlen;
									
			} else if ( othpkt ) {
				restyp = RES_OTHER;
				reslen = pktlen;
			}
				
			// A length that would run past the packet drops the payload; for SDDS, 1136 - 48 - 56
			// leaves 1032, enough for 1024.
			if ( length > pktlen - ihdr - offset ) length = 0;
				
			// If bo cannot take data, the payload is lost, but the packet is still consumed below.
			if ( length > 0 && bo.wok ) {
				bo.setC ( osel );
				dma.b2b ( bi, ihdr + offset, bo, 0, length );
				// The copy is synced before bo moves past it.
				CoreComponent.Dma.sync ();
				bo.nxt ( length );
			}		
		
			by = setBits ( by, 63, 32, myip );
			by = setBits ( by, 31, 20, 0x1ce );
			
			// A count report goes out once ipkt reaches IPKTC and so can take it; until then ipkt
			// keeps counting.
			if ( ipkt >= IPKTC && so.wok ) {
				by = setBits ( by, 19, 16, RES_IPKT );
				so.wrX ( by );
				ipkt = 0;
			}
			
			// The report word carries the type and length, followed by the raw packet from byte 0.
			if ( reslen > 0 && so.wok ) {
				by = setBits ( by, 19, 16, restyp );
				by = setBits ( by, 15, 0, reslen );
				so.wrX ( by );
				dma.b2s ( bi, 0, so, 0, reslen );
				CoreComponent.Dma.sync ();
			}
			
			// The packet is consumed whether or not anything was copied.
			bi.nxt( pktlen );
			return ( 0 );
	    }
		
		public int close () { return ( 0 ); }
	}
}
