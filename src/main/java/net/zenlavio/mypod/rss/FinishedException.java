package net.zenlavio.mypod.rss;

/**
 * Thrown from the RSS handler to cut off parsing once the max number of
 * requested items has been gathered, or once parsing has been cancelled.
 *
 */

public class FinishedException extends RuntimeException {

}
