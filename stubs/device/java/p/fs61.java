/* Stand-in for host build 9.1.80.2221's p.fs61, the metadata track (metadata.track). */
package p;

final class fs61 {}
