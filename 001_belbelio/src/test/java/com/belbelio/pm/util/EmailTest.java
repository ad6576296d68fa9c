package com.belbelio.pm.util;

import com.belbelio.pm.test.MockTemplate;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Collections;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.util.ByteArrayDataSource;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.VelocityContext;

/**
 * Sends through an SMTP server on 127.0.0.1 and reads the mail back from it.
 */
public class EmailTest extends TestCase {

    /**
     * Created on the first smtp() call and kept for the rest of the JVM.
     */
    private static GreenMail _smtp;

    /**
     * The SMTP server for every mail test of this JVM: Email keeps the first mail session it
     * makes, so mail.smtp.host and mail.smtp.port are set once.
     */
    public static GreenMail smtp() throws Exception {
        if (_smtp == null) {
            // Port 0 with dynamicPort picks a free port; the system properties are set only after
            // start, once that port is known.
            _smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
            _smtp.start();
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", String.valueOf(_smtp.getSmtp().getPort()));
        }
        // Purging on every call leaves getReceivedMessages()[0] as the mail sent by the calling
        // test.
        _smtp.purgeEmailFromAllMailboxes();
        return _smtp;
    }

    public void testTextTemplateInUtf8() throws Exception {
        GreenMail smtp = smtp();
        // Umlauts and the euro sign in names and subject check that non-ASCII text survives
        // encoding and decoding.
        Email email = new Email(Email.createAddress("Pörtal", "portal@example.org"),
            new InternetAddress[] {Email.createAddress("Jürgen", "juergen@example.org")},
            "Grüße €");
        VelocityContext context = new VelocityContext();
        context.put("name", "Jürgen");
        email.setVelocityContext(context);
        email.setTextTemplate(new MockTemplate("Hallo $name, schöne Grüße"));
        email.send();

        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Grüße €", mail.getSubject());
        assertEquals("Pörtal",
            ((jakarta.mail.internet.InternetAddress) mail.getFrom()[0]).getPersonal());
        assertEquals("Jürgen",
            ((jakarta.mail.internet.InternetAddress) mail.getAllRecipients()[0]).getPersonal());
        // With only a text template the message itself is text/plain, not a multipart.
        assertTrue(mail.isMimeType("text/plain"));
        assertEquals("Hallo Jürgen, schöne Grüße", mail.getContent());
    }

    public void testHtmlAndAttachmentsMakeAMultipart() throws Exception {
        GreenMail smtp = smtp();
        Email email = new Email(Email.createAddress(null, "portal@example.org"),
            new InternetAddress[] {Email.createAddress(null, "juergen@example.org")}, "Bericht");
        // This plain text does not appear in the result: the text template's output forms the
        // first part.
        email.setText("not sent in a multipart");
        email.setTextTemplate(new MockTemplate("Text für $name"));
        email.setHtmlTemplate(new MockTemplate("<p>HTML für $name</p>"));
        // The attachment holds the UTF-8 bytes of "ä;b" and is read back as UTF-8 for comparison.
        ByteArrayDataSource csv = new ByteArrayDataSource("ä;b".getBytes("UTF-8"), "text/csv");
        // The data source's name becomes the attachment's file name.
        csv.setName("bericht.csv");
        email.setAttachments(Collections.singletonList(Email.createAttachment(csv)));
        VelocityContext context = new VelocityContext();
        context.put("name", "Jürgen");
        email.setVelocityContext(context);
        email.send();

        // Parts come in the order text, HTML, attachment.
        MimeMultipart parts = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
        assertEquals(3, parts.getCount());
        MimePart text = (MimePart) parts.getBodyPart(0);
        assertTrue(text.isMimeType("text/plain"));
        assertEquals("Text für Jürgen", text.getContent());
        MimePart html = (MimePart) parts.getBodyPart(1);
        assertTrue(html.isMimeType("text/html"));
        assertEquals("<p>HTML für Jürgen</p>", html.getContent());
        MimePart attachment = (MimePart) parts.getBodyPart(2);
        assertTrue(attachment.isMimeType("text/csv"));
        assertEquals("bericht.csv", attachment.getFileName());
        assertEquals("ä;b", IOUtils.toString(attachment.getInputStream(), "UTF-8"));
    }

    public void testInvalidAddressIsRefused() throws Exception {
        try {
            // "at" in place of "@" makes createAddress throw AddressException.
            Email.createAddress(null, "juergen at example.org");
            fail();
        } catch (AddressException e) {
            // expected
        }
    }
}
