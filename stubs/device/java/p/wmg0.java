/* Stand-in for host build 9.1.80.2221's p.wmg0, the Compose Modifier (compose.modifier). */
package p;

interface wmg0 {}
