package com.rallerix.library;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;

import com.rallerix.library.SpeedAndQualityMonitor.NetworkTest;

/**
 * Tests ping
 */
public class PingTester extends NetworkTest {
	private Boolean pinging = false;
	private Integer pingMs = -1;
	private Integer hops = 255;
	private Integer hopLimit = 255;
	private Integer loss = 0;
	private String address = "";
	private String host = "";
	private Integer bestPingMs = 0;
	private Integer bestHops = 0;
	private Integer bestLoss = 0;

	public PingTester(BxManager app) {
		super(app);
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public Boolean runTest() throws InterruptedException {
		// Get number of pings
		Integer pingCount = app.getSettings().getInt(135);

		// Apply ping, comparing to ICMP address if needed
		String pingHost = host.length() > 0 ? host : getDefaultHost();
		if (pingCount > 0) {
			measurePing(pingHost, pingCount, false);
			// Don't report info unless it succeeded
			bestPingMs = getPingMs();
			bestHops = getHops();
			bestLoss = getLoss();
			// A negative time means failure. The values are kept but not reported, and the test
			// fails. A ping count of zero or less skips the ping and passes.
			if (bestPingMs < 0) {
				return false;
			}

			app.getEvents().reportPing(bestPingMs, bestHops, bestLoss);
		}
		return true;	
	}

	/**
	 * Without internet this passes without pinging.
	 */
	@Override
	public Boolean runTestWithFlag(Boolean flag) throws InterruptedException {
		// Only ping while internet is available
		if (app.getDevice().isInternetAvailable()) {
			// Get number of pings
			Integer pingCount = app.getSettings().getInt(136);

			// Apply ping, comparing to ICMP address if needed
			String pingHost = host.length() > 0 ? host : getDefaultHost();
			if (pingCount > 0) {
				// Each run starts from the limit, not the last run's estimate
				hops = hopLimit;
				measurePing(pingHost, pingCount, false);
				// Don't report info unless it succeeded
				bestPingMs = getPingMs();
				bestHops = getHops();
				bestLoss = getLoss();
				if (bestPingMs < 0) {
					return false;
				}

				app.getEvents().reportPing(bestPingMs, bestHops, bestLoss);
			}
		}
		return true;	
	}

	public String getDefaultHost() {
		String host = app.getSettings().getString(129);
		if (host.length() == 0) {
			host = "www.google.com";
		}
		return host;
	}

	public void setMaxHops(int hops) {
		this.hops = hopLimit = hops;
	}

	public Integer findClosestHop(String host) {
		Log2.debug("Start Closest Ping");
		// Clear all response values
		pingMs = -1;
		hops = 255;
		loss = 0;

		// Start with max hops to set the baseline ping
		pingHost(host);
		Integer maxHops = hops;
		Log2.debug("Max Hops: " + maxHops.toString());

		// Loop through all hops on the way up
		Integer hop;
		// Hop counts run from 1 up to, but not including, the baseline count, with a 100 ms pause
		// between attempts.
		for (hop = 1; hop < maxHops; ++hop) {
			// Pause briefly between hops
			try {
				BxManager.getContext().getMainLooper().getThread();
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}

			hops = hop;
			loss = 0;
			measurePing(host, 1, false);
			// pinging stays true only when an ICMP time was parsed, so the loop stops at the first
			// hop count that answers.
			if (pinging) {
				break;
			}
		}
		hops = hop;
		loss = 0;

		Log2.debug("End Closest Ping");
		return pingHost(host);
	}

	public Integer pingHost(String host) {
		return measurePing(host, 1, true);
	}

	public Integer measurePing(String p_host, int count, Boolean tryTcp) {
		// Reset ping and loss; hops is the limit set before (setMaxHops, the hop search), used as the TTL
		pingMs = -1;
		loss = 0;

		// Apply system ping
		String systemPingUrl = p_host;
		if (systemPingUrl.length() == 0) {
			systemPingUrl = "www.netprobe.example";
		}
		String targetHost = systemPingUrl;
		try {
			String reply;
			pinging = true;
			Log2.debug("Apply " + Integer.toString(count) + " pings to " + systemPingUrl);
			reply = runPingCommand(systemPingUrl, hops, count);

			// Parse before first reply to keep search smaller
			Integer startLocation = reply.indexOf("Time to live exceeded");
			// A reply with "Time to live exceeded" comes from a router on the way; its address is
			// taken from the reply and pinged again with a TTL of 255, so the timing comes from
			// that router.
			if (startLocation >= 0) {
				// Save what hit
				Integer fromLocation = reply.lastIndexOf("From ", startLocation);
				Integer urlIndex = reply.lastIndexOf("(", startLocation);
				if (urlIndex >= 0 && (fromLocation == -1 || urlIndex > fromLocation)) {
					Integer startIndex = urlIndex + 1;
					String subReply = reply.substring(startIndex);
					Integer indexLocation = subReply.indexOf(")");
					if (indexLocation >= 0) {
						// Save system ping URL for future pings
						systemPingUrl = subReply.substring(0, indexLocation);

						// Redo ping to that location
						reply = runPingCommand(systemPingUrl, 255, count);
					}
				} else if (fromLocation >= 0) {
					// Save what hit
					Integer startIndex = fromLocation + 5;
					String subReply = reply.substring(startIndex);
					Integer indexLocation = subReply.indexOf(" ");
					if (indexLocation >= 0) {
						// Save system ping URL for future pings
						systemPingUrl = subReply.substring(0, indexLocation);

						// Redo ping to that location
						reply = runPingCommand(systemPingUrl, 255, count);
					}
				}
			}

			// Save address
			address = systemPingUrl;

			// Figure out ping time based on responses
			pingMs = 0;
			Integer pings = 0;
			startLocation = 0;
			for (int i = 0; i < count; i++) {
				// Find start location, with update to allow for repeated calls with the search started after the last find
				startLocation = reply.indexOf("time=", startLocation + 1);
				if (startLocation < 0) {
					break;
				}
				// Only the five characters after "time=" are read, so "time=23.4 ms" gives 23. The
				// fraction is dropped, and times of four or more digits are skipped.
				Integer maxLength = startLocation + 5 + 5;
				String subString = reply.substring(startLocation + 5, maxLength);
				Integer indexLocation = subString.indexOf(".");
				if (indexLocation < 0 || indexLocation > 4) {
					indexLocation = subString.indexOf(" ");
				}
				if (indexLocation >= 0 && indexLocation <= 4) {
					String replyMsStr = subString.substring(0, indexLocation);
					Integer replyMsLen = replyMsStr.length();
					if (replyMsLen > 0 && replyMsLen < 4) {
						try {
							pingMs = pingMs + Integer.parseInt(replyMsStr);
							pings++;
						} catch (Exception e) {
							;
						}
					}
				}
			}
			// This is an integer average: 20, 25 and 31 ms sum to 76 and give 25. A single reply
			// is kept as is, and no parsed reply means failure (-1).
			if (pings > 1) {
				pingMs = pingMs / pings;
			} else if (pings == 0) {
				pingMs = -1;
			}

			// Figure out packet loss
			startLocation = reply.indexOf("received, ");
			if (startLocation >= 0) {
				// Find start location
				Integer maxLength = startLocation + 10 + 5;
				String subString = reply.substring(startLocation + 10, maxLength);
				Integer indexLocation = subString.indexOf("%");
				if (indexLocation < 0 || indexLocation > 4) {
					indexLocation = subString.indexOf(" ");
				}
				if (indexLocation >= 0 && indexLocation <= 4) {
					String lossStr = subString.substring(0, indexLocation);
					Integer lossLen = lossStr.length();
					if (lossLen > 0 && lossLen < 4) {
						loss = Integer.parseInt(lossStr);
					}
				}
			}

			// Figure out hops based on response ttl, round to closest value of 64, 128, or 256 - 2 to allow some variance
			startLocation = reply.indexOf("ttl=");
			if (startLocation >= 0) {
				// Find start location
				Integer maxLength = startLocation + 4 + 5;
				String subString = reply.substring(startLocation + 4, maxLength);
				Integer indexLocation = subString.indexOf(".");
				if (indexLocation < 0 || indexLocation > 4) {
					indexLocation = subString.indexOf(" ");
				}
				if (indexLocation >= 0 && indexLocation <= 4) {
					String ttlStr = subString.substring(0, indexLocation);
					Integer ttlLen = ttlStr.length();
					if (ttlLen > 0 && ttlLen < 4) {
						Integer ttl = Integer.parseInt(ttlStr);
						Integer maxTtl;

						// The TTL is rounded up to 63, 127 or 255, and hops are the difference
						// plus 2; for example, ttl=57 gives 63-57+2 = 8. Hops can only go down
						// here.
						if (ttl <= 63) {
							maxTtl = 63;
						} else {
							if (ttl <= 127) {
								maxTtl = 127;
							} else {
								maxTtl = 255;
							}
						}
						Integer hopsEstimate = maxTtl - ttl + 2;

						if (hops > hopsEstimate) {
							hops = hopsEstimate;
						}
					}
				}
			}

			// Log failed ping
			if (pingMs == -1) {
				Log2.debug("Ping failed: " + "ICMP " + hops.toString() + " hops " + pingMs.toString() + " ms" + '\n' + reply);
			}
		} catch (Exception e) {
			Log2.debug("Ping failed: " + e.toString());
		}

		// If failed ICMP ping, try TCP
		try {
			// -1 is the failure value. Only then is the address reset to the requested host and
			// pinging cleared. If tryTcp is set, InetAddress.isReachable is tried with a 500 ms
			// timeout, and the elapsed ticks become the time.
			if (pingMs == -1) {
				this.address = targetHost;
				pinging = false;
				// Try TCP if permitted
				if (tryTcp == true) {
					InetAddress address = InetAddress.getByName(targetHost);
					Long ticks = Clock.getTicks();
					if (address.isReachable(NetworkInterface.getByInetAddress(address), 255, 500)) {
						long tcpTicks = Clock.getTicks() - ticks;
						pingMs = (int) tcpTicks;
						Log2.debug("Ping TCP: " + pingMs.toString() + " ms");
					} else {
						Log2.debug("Ping TCP address not reachable: " + address);
					}
				}
			}
		} catch (Exception e) {
			Log2.debug("Ping TCP failed: " + e.toString());
		}

		return pingMs;
	}

	public Boolean isPinging() {
		return pinging;
	}

	public String getAddress() {
		return address;
	}

	public Integer getPingMs() {
		return pingMs;
	}

	public Integer getHops() {
		return hops;
	}

	public Integer getLoss() {
		return loss;
	}

	private String runPingCommand(String host, int maxHops, int count) {
		Process process = null;
		InputStream in = null;
		InputStreamReader reader = null;
		BufferedReader breader = null;
		String reply = "";
		// Pass arguments separately so the host can't add extra options
		String[] command = {"ping", "-t", Integer.toString(maxHops), "-W", "3", "-c", Integer.toString(count), "-i", "0.2", "-v", host};
		try {
			process = Runtime.getRuntime().exec(command);
			// Output is read only after ping exits, and lines are joined with '\r'. Any exception
			// leaves the reply empty, so no time is parsed.
			process.waitFor();

			in = process.getInputStream();
			reader = new InputStreamReader(in);
			breader = new BufferedReader(reader);
			StringBuffer output = new StringBuffer();
			String line;
			while((line = breader.readLine()) != null) {
				output.append(line);
				output.append('\r');
			}
			reply = output.toString();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			;
		} finally {
			if (process != null) {
				process.destroy();
			}
			if (breader != null) {
				try {
					breader.close();
				} catch (Exception e) {
					;
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					;
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					;
				}
			}
		}
		return reply;
	}
}
