/*
 * Runs SnmpHelper requests, the varbind table model and the SNMPv3 provider against a real
 * net-snmp agent. @BeforeAll writes a configuration with a read community, a write community, a
 * fixed sysDescr and an SNMPv3 user that must use privacy. It then starts snmpd and waits for its
 * log before starting ThreadSnmpService, and @AfterAll stops both in reverse order. Binding UDP
 * port 161 needs the privileges required for a port below 1024.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.security.SecurityLevel;

/** Jobs against Debian's snmpd, started here on 127.0.0.1 UDP 161 with its own configuration. */
class SnmpAgentTest {
	static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0", SYS_CONTACT = "1.3.6.1.2.1.1.4.0";
	static Process agent;

	@BeforeAll
	static void startAgent() throws Exception {
		Path dir = Files.createTempDirectory("snmpd");
		Path conf = dir.resolve("snmpd.conf"), log = dir.resolve("snmpd.log");
		Files.writeString(conf, "rocommunity readc 127.0.0.1\nrwcommunity writec 127.0.0.1\nsysdescr test agent\n"
			+ "createUser v3user MD5 v3authpass AES v3privpass\nrouser v3user priv\n");
		// -f keeps snmpd in the foreground as a child of this process, -C skips every
		// configuration file but the one given with -c, and -Lf logs to a file.
		ProcessBuilder pb = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C", "-c", conf.toString(),
			"-Lf", log.toString(), "udp:127.0.0.1:161");
		// Keeps the state snmpd persists in the temporary directory rather than the system's.
		pb.environment().put("SNMP_PERSISTENT_DIR", dir.toString());
		agent = pb.start();
		// Up to 100 polls of 100 ms, about ten seconds, until the log shows the startup banner.
		// The loop ends quietly on timeout, and the isAlive check decides.
		for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).contains("NET-SNMP version")); i++)
			Thread.sleep(100);
		assertTrue(agent.isAlive(), "snmpd did not start");
		ThreadSnmpService.startup();
	}

	@AfterAll
	static void stopAgent() throws Exception {
		ThreadSnmpService.shutdown();
		agent.destroy();
		agent.waitFor();
	}

	/**
	 * Every OID gets the same value; the tests pass null for reads, where the request carries no
	 * values.
	 */
	static VarBindList list(AsnObject value, String... oids) {
		VarBindList vbl = new VarBindList();
		for (String oid : oids)
			vbl.addVarBind(new VarBind(new AsnObjectIdentifier(
				Arrays.stream(oid.split("\\.")).mapToInt(Integer::parseInt).toArray()), value));
		return vbl;
	}

	static SnmpPeer peer(String address, String community) throws Exception {
		SnmpPeer peer = new SnmpPeer(InetAddress.getByName(address));
		peer.setCommunity(community);
		peer.setTimeout(1000);
		return peer;
	}

	@Test
	void getOfTwoVariablesInOneRequestFillsTheTableModel() throws Exception {
		SnmpResponse response = SnmpHelper.get(list(null, SYS_DESCR, "1.3.6.1.2.1.1.3.0"), peer("127.0.0.1", "readc"));
		assertFalse(response.hasError());
		AstractTableModelVarBinds model = new AstractTableModelVarBinds();
		model.setVarBindList(response.getVarBindList());
		assertEquals(2, model.getRowCount());
		assertEquals(3, model.getColumnCount());
		// Columns are the OID, the syntax tag and the value as text; 4 is the OCTET STRING tag of
		// sysDescr.
		assertEquals(List.of(SYS_DESCR, "4", "test agent"), List.of(model.getValueAt(0, 0), model.getValueAt(0, 1), model.getValueAt(0, 2)));
		assertEquals("67", model.getValueAt(1, 1));   // TimeTicks
		assertTrue(Long.parseLong((String) model.getValueAt(1, 2)) > 0);
	}

	@Test
	void getNextGivesTheFollowingObject() throws Exception {
		VarBind vb = SnmpHelper.getNext(list(null, SYS_DESCR), peer("127.0.0.1", "readc")).getVarBindList().varbindAt(0);
		assertEquals("1.3.6.1.2.1.1.2.0", vb.getName());
		assertEquals(6, vb.getSyntax());
		assertTrue(vb.getStringValue().startsWith("1.3.6.1.4.1."));
	}

	@Test
	void setUsesTheWriteCommunityAndReadCommunityCannotWrite() throws Exception {
		SnmpPeer peer = peer("127.0.0.1", "readc");
		SnmpResponse denied = SnmpHelper.set(list(new AsnOctetString("nobody"), SYS_CONTACT), peer);
		// The read community cannot write, and the agent reports this as noSuchName on the first
		// varbind, since error indexes count from 1.
		assertEquals(SnmpErrorStatus.NOSUCHNAME, denied.getErrorStatus());
		assertEquals(1, denied.getErrorIndex());
		// From here on, sets go out with writec while the get below still uses readc and reads
		// back the value just written.
		peer.setWriteCommunity("writec");
		assertFalse(SnmpHelper.set(list(new AsnOctetString("ops@example.org"), SYS_CONTACT), peer).hasError());
		assertEquals("ops@example.org", SnmpHelper.get(list(null, SYS_CONTACT), peer).getVarBindList().varbindAt(0).getStringValue());
	}

	@Test
	void noAgentTimesOutAfterTheRetries() throws Exception {
		SnmpPeer peer = peer("127.0.0.2", "readc");
		peer.setTimeout(300);
		peer.setRetryCount(1);
		long start = System.currentTimeMillis();
		SnmpResponse response = SnmpHelper.get(list(null, SYS_DESCR), peer);
		// A timeout of 300 with one retry makes two tries, so no answer can come before 2 × 300 =
		// 600 ms have passed.
		assertTrue(System.currentTimeMillis() - start >= 600);
		assertEquals(SnmpErrorStatus.TIMEOUT, response.getErrorStatus());
		assertNull(response.getVarBindList());
	}

	@Test
	void snmpv3GetThroughSecureTarget() throws Exception {
		// The separator and default port are hidden strings: the port is given with its separator.
		// The version string is hidden too, and its empty value selects SNMPv3.
		SNMPv3SecureTargetAddress target = new SNMPv3SecureTargetAddress("127.0.0.1", new ArrayList<>(List.of(SYS_DESCR)),
			PDU.GET, SecurityLevel.AUTH_PRIV, "v3user", "v3user", "v3authpass", "v3privpass", "", "AES_128");
		target.setPort("/161");
		SNMPv3Provider provider = new SNMPv3Provider();
		try {
			ResponseEvent event = provider.sentEvent(target, null);
			assertNotNull(event.getResponse(), "no response");
			assertEquals(0, event.getResponse().getErrorStatus());
			assertEquals("test agent", event.getResponse().get(0).getVariable().toString());
			// a second request closes the first one's transport, and with it its listener thread
			assertNotNull(provider.sentEvent(target, null).getResponse(), "no second response");
			// SNMP4J names its UDP listener threads from DefaultUDPTransportMapping. The count is
			// polled for up to 50 × 100 ms, because the first transport's thread may take a moment
			// to end.
			long listeners = 2;
			for (int i = 0; i < 50 && listeners > 1; i++, Thread.sleep(100))
				listeners = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> t.getName().startsWith("DefaultUDPTransportMapping")).count();
			assertEquals(1, listeners);
		} finally {
			// Closes the provider even when an assertion fails, so no listener thread outlives the
			// test.
			provider.disconnect();
		}
	}
}
