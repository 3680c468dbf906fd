/*
 * Declares the queries one object answers for a set of IP addresses: whether each is connected,
 * its last, average, maximum and minimum response times, and which interface is recommended; as a
 * PingReportListener it also receives ping reports.
 */
package no.dravivio.common.netw;

import java.util.Vector;

public interface IPAccessHelper extends PingReportListener{
	
	public boolean getConnected(String ip);
	
	public void setConnected(String ip, boolean connected);
	
	public void forceIpPolling();
	
	public Long getLastResponseTime(String ip);
	
	public Long getAvgResponseTime(String ip);
	
	public Long getMaxResponseTime(String ip);

	public Long getMinResponseTime(String ip);
	
	public Boolean isRecommendedInterface(String ip);
	
	public String getRecommendedInterface();
	
	public String getLastRecommendedInterface();
	
	public String[] getAllIPs();
	
	public Vector<String> getConnectedIPs();
	
	public void shutdown();
}
