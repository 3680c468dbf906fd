package no.dravivio.common.netw;

/**
 * Receives ping reports.
 */
public interface PingReportListener {
}
