/*
 * Checks the syslog elements in memory, with no database or network: EntryElement, IamElement and
 * PathElement are parsed from XML strings, turned back into XML and compared, and printed as
 * fixed-width file lines and HTML. Further tests cover the ranges and defaults of entry fields,
 * SyslogException codes for bad or missing attributes, how SyslogMessage picks a type from an
 * element, and the rules for path linkprops.
 */
package gov.nist.registry.syslog.cooked.element;

import static org.junit.Assert.*;

import gov.nist.registry.syslog.SyslogException;
import gov.nist.registry.syslog.util.SyslogUtil;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The syslog elements: XML both ways, file lines, HTML, validation and linkprops.
 */
public class SyslogElementsTest {

	static Element xml(String s) throws Exception {
		return SyslogUtil.StringToXMLElement(s);
	}

	/**
	 * Gives the SyslogException code TypeOfMessage throws, or 0 when it throws none.
	 */
	static int code(String element) throws Exception {
		try {
			SyslogMessage.TypeOfMessage(xml(element));
		} catch (SyslogException e) {
			return e.getCode();
		}
		return 0;
	}

	@Test
	public void entryRoundTripKeepsEveryAttribute() throws Exception {
		EntryElement entry = new EntryElement();
		entry.parseElement(xml("<entry xml:lang='en' hostname='h' facility='4' severity='2' timestamp='2026-12-17T10:15:00'"
				+ " tag='app' deviceFQDN='dev' deviceIP='127.0.0.1' pathID='7'>hello &amp; bye</entry>"));
		// Priority is facility times 8 plus severity: 4 × 8 + 2 = 34.
		assertEquals(34, entry.getPriority());
		EntryElement again = new EntryElement();
		again.parseElement(xml(entry.toXml()));
		assertEquals(entry.toXml(), again.toXml());
		assertEquals(7, again.getPathId());
		assertEquals("en", again.getXmlLang());
		// The file line is the timestamp followed straight by the message, with no separator and
		// the ampersand still escaped.
		assertEquals("2026-12-17T10:15:00hello &amp; bye", again.toFile());
		assertEquals("TimeStamp       Message", EntryElement.HeaderToFile());
	}

	@Test
	public void entryDefaultsAndRanges() throws Exception {
		EntryElement entry = new EntryElement();
		entry.setDeviceIp("127.0.0.1");
		entry.setMessage("m");
		// An entry given no facility or severity writes 8 and 6.
		assertTrue(entry.toXml().startsWith("<entry facility='8' severity='6' timestamp='"));
		entry.setSeverity(9);
		entry.setFacility(1000);
		// Out of range, 9 ends as 6 and 1000 as -1, so neither value is kept as given.
		assertEquals(6, entry.getSeverity());
		assertEquals(-1, entry.getFacility());
		assertTrue(new EntryElement().toString().contains("deviceIp :null"));
		try {
			entry.setTimeStamp("yesterday");
			fail();
		} catch (SyslogException e) {
			// A timestamp that cannot be parsed gives code 553.
			assertEquals(553, e.getCode());
		}
	}

	@Test
	public void entryHtmlEscapesTheTag() {
		EntryElement entry = new EntryElement();
		entry.setTag("<b>");
		assertTrue(entry.toHtml().contains("&lt;b&gt;"));
		// An empty entry gives an empty div.
		assertEquals("<div class='divEntry'></div><br/>", new EntryElement().toHtml());
	}

	@Test
	public void iamXmlFileLineAndType() throws Exception {
		IamElement iam = new IamElement();
		// Before any parse both forms are null.
		assertNull(iam.toXml());
		assertNull(iam.toFile());
		iam.parseElement(xml("<iam fqdn='dev' ip='127.0.0.1' type='relay'/>"));
		assertEquals("<iam fqdn='dev' ip='127.0.0.1' type='relay' />", iam.toXml());
		// Columns of 10, 15 and 15 characters, the same width as the header line.
		assertEquals("relay     dev            127.0.0.1      ", iam.toFile());
		assertEquals(iam.toFile().length(), IamElement.HeaderToFile().length());
		try {
			// No fqdn and type printer: rejected with 553.
			iam.parseElement(xml("<iam ip='127.0.0.1' type='printer'/>"));
			fail();
		} catch (SyslogException e) {
			assertEquals(553, e.getCode());
		}
	}

	@Test
	public void pathNestsAndParsesItsInnerPath() throws Exception {
		PathElement path = new PathElement();
		path.parseElement(xml("<path fromIP='127.0.0.2' toIP='127.0.0.1' linkprops='ULRIo' pathID='3'>"
				+ "<path fromFQDN='dev' fromIP='127.0.0.3' toIP='127.0.0.2' linkprops='Do' pathID='1'></path></path>"));
		assertEquals(1, path.getInternalPath().getPathId());
		assertEquals("dev", path.getInternalPath().getFromFqdn());
		// An empty ToFQDN column still takes its 15 spaces.
		assertEquals("1         dev            127.0.0.3                     127.0.0.2      Do", path.getInternalPath().toFile());
		assertEquals("PathID    FromFQDN       FromIP         ToFQDN         ToIP           LinkProps", PathElement.HeaderToFile());
		// An empty path gives a null file line, but its toXml throws 553.
		assertNull(new PathElement().toFile());
		PathElement again = new PathElement();
		again.parseElement(xml(path.toXml()));
		assertEquals(path.toXml(), again.toXml());
		assertEquals(path.getPathKey(), again.getPathKey());
		try {
			new PathElement().toXml();
			fail();
		} catch (SyslogException e) {
			assertEquals(553, e.getCode());
		}
	}

	@Test
	public void attributesWithQuotesAndAmpersandsReadBack() throws Exception {
		EntryElement entry = new EntryElement();
		// An apostrophe in a double-quoted attribute and an escaped ampersand must survive toXml
		// and a second parse.
		entry.parseElement(xml("<entry facility='4' severity='2' timestamp='2026-12-17T10:15:00' tag=\"it's\" hostname='a&amp;b'"
				+ " deviceIP='127.0.0.1'>x</entry>"));
		EntryElement again = new EntryElement();
		again.parseElement(xml(entry.toXml()));
		assertEquals("it's a&b", again.getTag() + " " + again.getHostName());
		PathElement path = new PathElement();
		path.parseElement(xml("<path fromFQDN=\"o'dev\" toFQDN='a&amp;b' fromIP='127.0.0.2' toIP='127.0.0.1' linkprops='o' pathID='3'/>"));
		PathElement read = new PathElement();
		read.parseElement(xml(path.toXml()));
		assertEquals("o'dev a&b", read.getFromFqdn() + " " + read.getToFqdn());
	}

	@Test
	public void pathsWithoutFqdnOrInnerPathCompareAndAnUnknownToIpFails() throws Exception {
		String inner = "<path fromIP='127.0.0.3' toIP='127.0.0.2' linkprops='Do' pathID='1'/>";
		PathElement path = new PathElement();
		// The inner path is surrounded by line breaks, and is still found as the internal path.
		path.parseElement(xml("<path fromIP='127.0.0.2' toIP='127.0.0.1' linkprops='o' pathID='3'>\n" + inner + "\n</path>"));
		assertEquals(1, path.getInternalPath().getPathId());
		PathElement again = new PathElement();
		again.parseElement(xml(path.toXml()));
		assertTrue(path.equals(again));
		// An inner path is not equal to the path that holds it.
		assertFalse(path.getInternalPath().equals(path));
		try {
			// A toIP that is not an address fails with 553.
			new PathElement().parseElement(xml("<path fromIP='127.0.0.1' toIP='nohost.invalid' linkprops='o' pathID='2'/>"));
			fail();
		} catch (SyslogException e) {
			assertEquals(553, e.getCode());
		}
	}

	@Test
	public void typeOfMessageAndMissingAttributes() throws Exception {
		assertEquals(SyslogMessage.IAM_ELEMENT, SyslogMessage.TypeOfMessage(xml("<iam ip='127.0.0.1' type='device'/>")));
		assertEquals(SyslogMessage.ENTRY_ELEMENT, SyslogMessage.TypeOfMessage(xml("<entry facility='1' severity='2'/>")));
		// TypeOfMessage checks which attributes are present, not their values: fromIP 'a' passes.
		assertEquals(SyslogMessage.PATH_ELEMENT,
				SyslogMessage.TypeOfMessage(xml("<path pathID='1' fromIP='a' toIP='b' linkprops='o'/>")));
		assertEquals(SyslogMessage.UNK_ELEMENT, SyslogMessage.TypeOfMessage(xml("<foo/>")));
		assertEquals("UNK_ELEMENT", SyslogMessage.TypeOfMessageName(SyslogMessage.UNK_ELEMENT));
		// A missing required attribute gives 555: here ip, severity and linkprops.
		assertEquals(555, code("<iam type='device'/>"));
		assertEquals(555, code("<entry facility='1'/>"));
		assertEquals(555, code("<path pathID='1' fromIP='a' toIP='b'/>"));
	}

	@Test
	public void linkPropsNeedAPrivacyFlagAndKnownFlags() throws Exception {
		PathElement path = new PathElement();
		path.setLinkProps("DoU");
		assertTrue(path.verifyLinkProps());
		// "U" has no privacy flag and "oX" an unknown X; both fail with 555.
		for (String wrong : new String[] { "U", "oX" }) {
			path.setLinkProps(wrong);
			try {
				path.verifyLinkProps();
				fail(wrong);
			} catch (SyslogException e) {
				assertEquals(555, e.getCode());
			}
		}
		// Adding O twice to "oX" appends it only once, without checking X.
		path.addLinkProps('O');
		path.addLinkProps('O');
		assertEquals("oXO", path.getLinkProps());
	}
}
