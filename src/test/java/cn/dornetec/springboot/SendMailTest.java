/*
 * Tests the mail-sending REST endpoints against a GreenMail SMTP server bound to loopback on a
 * free port. startSmtp runs once: it picks the port, starts GreenMail with an account for FROM
 * whose password is "mailpw", then hands host, port, sender and password to setting.
 * emptyMailboxes purges every mailbox before each test, so getReceivedMessages()[0] is always mail
 * sent by the current test. The password test changes the shared settings and restores them in
 * finally, so the tests that follow can still log in.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import cn.dornetec.framework.core.util.DesUtil;

/** Send mail (SendMailRest, MessageUtil.sendMail, Email_Autherticator) to a GreenMail SMTP server on loopback. */
class SendMailTest extends DesignerToolsTestBase {

	static final String FROM = "platform@mail.test";
	static GreenMail smtp;

	@BeforeAll
	static void startSmtp() throws Exception {
		int smtpPort;
		// Port 0 lets the OS choose a free loopback port; the socket closes at the end of the try
		// so GreenMail can bind that same port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			smtpPort = free.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// The send succeeds only if the platform logs in as FROM with this password, which is how
		// the password test can make it fail.
		smtp.setUser(FROM, FROM, "mailpw");
		smtp.start();
		setting("mail.smtp.host", "127.0.0.1");
		setting("mail.smtp.port", String.valueOf(smtpPort));
		setting("mail.send.from", FROM);
		setting("mail.smtp.password1", "mailpw");
	}

	@AfterAll
	static void stopSmtp() {
		smtp.stop();
	}

	@BeforeEach
	void emptyMailboxes() throws Exception {
		smtp.purgeEmailFromAllMailboxes();
	}

	@Test
	void sendsMailWithCopyThroughSmtp() throws Exception {
		Document r = post("/rest/mail/send", "sendTo", "dev@mail.test", "copyTo", "lead@mail.test", "subject", "Build done", "body", "<b>all green</b>");
		assertTrue(r.getBoolean("state"), r.toJson());
		// Two messages are expected because GreenMail delivers one copy to the TO mailbox and one
		// to the CC mailbox.
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("Build done", mail.getSubject());
		assertArrayEquals(new InternetAddress[] {new InternetAddress("dev@mail.test")}, mail.getRecipients(Message.RecipientType.TO));
		assertArrayEquals(new InternetAddress[] {new InternetAddress("lead@mail.test")}, mail.getRecipients(Message.RecipientType.CC));
		assertEquals(FROM, ((InternetAddress) mail.getFrom()[0]).getAddress());
		assertTrue(GreenMailUtil.getBody(mail).contains("<b>all green</b>"));
	}

	@Test
	void eventMailTakesItsSubjectFromTheJsonBody() throws Exception {
		String json = "{\"subject\":\"Order 7 shipped\",\"order\":7}";
		// sendTo travels in the query string while the raw JSON is the request body; the subject
		// is read from its "subject" field and the whole JSON ends up in the mail body.
		Document r = Document.parse(call("POST", "/rest/mail/send/event?sendTo=ops@mail.test", json, adminToken()).body());
		assertTrue(r.getBoolean("state"), r.toJson());
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("Order 7 shipped", mail.getSubject());
		assertTrue(GreenMailUtil.getBody(mail).contains("\"order\":7"));
	}

	@Test
	void mailWithoutRecipientIsRefused() throws Exception {
		Document r = post("/rest/mail/send", "subject", "nobody", "body", "x");
		assertFalse(r.getBoolean("state"), r.toJson());
		assertEquals("(sendTo)不能为空!", r.getString("msg"));
		// Waiting 500 ms for one message returns false here, proving the refused request sent
		// nothing.
		assertFalse(smtp.waitForIncomingEmail(500, 1));
	}

	@Test
	void smtpLogInUsesPassword1ElseTheDecryptedPassword() throws Exception {
		try {
			setting("mail.smtp.password1", "wrong");
			assertFalse(post("/rest/mail/send", "sendTo", "dev@mail.test", "subject", "s", "body", "b").getBoolean("state"));
			assertEquals(0, smtp.getReceivedMessages().length);

			setting("mail.smtp.password1", "");
			setting("mail.smtp.password", DesUtil.encrypt("mailpw"));
			assertTrue(post("/rest/mail/send", "sendTo", "dev@mail.test", "subject", "s", "body", "b").getBoolean("state"));
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
		} finally {
			// Clears the encrypted password and restores password1 even when an assertion fails,
			// because the other tests share these settings.
			setting("mail.smtp.password", null);
			setting("mail.smtp.password1", "mailpw");
		}
	}
}
