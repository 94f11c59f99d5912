/**
 * Declares the modules the tools need; open allows reflective access to every package.
 */
open module com.mivarex.tools {
	requires java.net.http;
	requires org.apache.commons.lang3;
	requires info.picocli;
	requires java.json;
	requires java.prefs;
	requires java.sql;
}
