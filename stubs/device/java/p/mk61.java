/* Stand-in for host build 9.1.80.2221's p.mk61, the track event's extra (presence.eventExtra). */
package p;

final class mk61 {}
