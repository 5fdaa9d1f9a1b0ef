/*
 * Supplies a network test whose two entry points both report success at once, plus a helper that
 * sends a fixed number of small UDP datagrams, each carrying its own index as text, to one host.
 */
package com.rallerix.library;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import com.rallerix.library.SpeedAndQualityMonitor.NetworkTest;

/**
 * Sends UDP packets
 */
public class UdpPacketSender extends NetworkTest {
	/**
	 * Number of datagrams sendPackets sends; with 20 the payloads run from "0" to "19".
	 */
	private Integer packetCount = 20;

	public UdpPacketSender(BxManager app) {
		super(app);
	}

	@Override
	public Boolean runTest() throws InterruptedException {
		return true;
	}

	@Override
	public Boolean runTestWithFlag(Boolean flag) throws InterruptedException {
		return true;
	}

	private void sendPackets(String host) {
		try {
			Integer port = 12345;
			// The host is resolved once before the loop; an exception here or in any send ends the
			// whole run through the outer catch.
			InetAddress address = InetAddress.getByName(host);
			DatagramSocket socket = new DatagramSocket();
			Integer length;
			byte[] buffer;
			DatagramPacket packet;

			for (Integer ctr = 0; ctr < packetCount; ++ctr) {
				String str = ctr.toString();
				buffer = str.getBytes();
				length = str.length();
				packet = new DatagramPacket(buffer, length, address, port);
				socket.send(packet);
			}
		} catch (Exception e) {
			;
		}
	}
}
