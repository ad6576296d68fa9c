/*
 * Builds and sends one MIME email with a UTF-8 subject to a list of recipients. The body is plain
 * text when there are neither attachments nor an HTML template. Otherwise it is a multipart made
 * of an optional text part, an optional HTML part and the attachments, in that order. Text and
 * HTML come from Velocity templates evaluated against the configured context, so the setters must
 * be called before send. Delivery uses a JavaMail default session that falls back to localhost
 * port 25.
 */
package com.belbelio.pm.util;

import com.belbelio.libs.collection.ListUtils;
import com.belbelio.libs.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class Email {
    private static final Log _log = LogFactory.getLog(Email.class);

    protected final InternetAddress _sender;
    protected final InternetAddress[] _receivers;
    protected final String _subject;
    private String _text;
    private VelocityContext _velocityContext;
    private Template _textTemplate;
    private Template _htmlTemplate;
    private List<MimeBodyPart> _attachments;

    /**
     * A null name yields a bare address; otherwise the display name is encoded as UTF-8.
     */
    public static InternetAddress createAddress(String name, String email)
            throws AddressException {
        try {
            return name == null ?
                    new InternetAddress(email) :
                    new InternetAddress(email, name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("encoding not supported: UTF-8");
        }
    }

    /**
     * The part's file name is the data source's name, and its content is read through the data
     * source.
     */
    public static MimeBodyPart createAttachment(DataSource data)
            throws MessagingException {
        MimeBodyPart result = new MimeBodyPart();
        result.setFileName(data.getName());
        result.setDataHandler(new DataHandler(data));
        return result;
    }

    public Email(InternetAddress sender, InternetAddress[] receivers,
            String subject) {
        _sender = sender;
        _receivers = receivers;
        _subject = subject;
        // Starts empty so that getText yields "" rather than null when neither setText nor a text
        // template was used.
        _text = "";
    }

    public void setVelocityContext(VelocityContext context) {
        _velocityContext = context;
    }

    public void setTextTemplate(Template textTemplate) {
        _textTemplate = textTemplate;
    }

    public void setHtmlTemplate(Template htmlTemplate) {
        _htmlTemplate = htmlTemplate;
    }

    public void setAttachments(List<MimeBodyPart> attachments) {
        _attachments = attachments;
    }

    public final void send() throws MessagingException {
        MimeMessage message = new MimeMessage(getSession());
        message.setSentDate(new Date());
        message.setFrom(_sender);
        message.setSubject(_subject, "UTF-8");
        message.setRecipients(Message.RecipientType.TO, _receivers);
        addBodyAndAttachments(message);
        // Delivery goes through the overridable send(MimeMessage), so a subclass can replace
        // Transport.send and keep the message construction.
        send(message);
        _log.debug("sent email with subject '" + _subject + "' to " +
                Arrays.asList(_receivers));
    }

    /**
     * Does the actual mailing.
     */
    protected void send(MimeMessage message) throws MessagingException {
        Transport.send(message);
    }

    private void addBodyAndAttachments(MimeMessage message)
            throws MessagingException {
        // Example: a text template alone keeps a single-part message. Adding an HTML template or
        // any attachment list, even an empty one, switches to multipart.
        if (_attachments == null && _htmlTemplate == null) {
            message.setText(getText(), "UTF-8");
        } else {
            message.setContent(createMultipart(_attachments));
        }
    }

    private Multipart createMultipart(List<MimeBodyPart> attachments)
            throws MessagingException {
        Multipart multipart = new MimeMultipart();
        // In the multipart form a text part is added only when a text template is set, so text
        // given through setText is not sent alongside HTML or attachments.
        addTextBody(multipart);
        addHtmlBody(multipart);
        if (attachments != null) {
            Iterator<MimeBodyPart> i = attachments.iterator();
            while (i.hasNext()) {
                multipart.addBodyPart(i.next());
            }
        }
        return multipart;
    }

    private void addTextBody(Multipart content)
            throws MessagingException {
        if (_textTemplate == null) {
            return;
        }
        MimeBodyPart body = new MimeBodyPart();
        body.setText(getText(), "UTF-8");
        content.addBodyPart(body);
    }

    private void addHtmlBody(Multipart content)
            throws MessagingException {
        if (_htmlTemplate == null) {
            return;
        }
        MimeBodyPart htmlBody = new MimeBodyPart();
        HtmlDataSource source = new HtmlDataSource(evaluate(_htmlTemplate));
        htmlBody.setDataHandler(new DataHandler(source));
        content.addBodyPart(htmlBody);
    }

    /**
     * A set text template wins over setText. The template is evaluated again on each call,
     * including calls from toString.
     */
    private String getText() {
        return (_textTemplate == null) ? _text : evaluate(_textTemplate);
    }

    private String evaluate(Template template) {
        return Util.evaluate(template, getVelocityContext());
    }

    private VelocityContext getVelocityContext() {
        // Without a context, templates are evaluated against a fresh empty one.
        return _velocityContext != null ?
                _velocityContext : new VelocityContext();
    }

    private static Session getSession() {
        // System properties serve as defaults, so getProperty below sees a mail.smtp.host or
        // mail.host set there, and the localhost fallback is then skipped.
        Properties props = new Properties(System.getProperties());
        if (props.getProperty("mail.smtp.host") == null &&
                props.getProperty("mail.host" ) == null) {
            props.put("mail.smtp.host", "localhost");
        }
        if (props.getProperty("mail.smtp.port") == null) {
            props.put("mail.smtp.port", "25");
        }
        // The process-wide default session is built from these properties on the first call; later
        // calls get that same session.
        return Session.getDefaultInstance(props);
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("From: " + _sender + '\n');
        result.append("To: " + ListUtils.join(Arrays.asList(_receivers), ", ") + '\n');
        result.append("Subject: " + _subject + '\n');
        result.append("\n" + getText() + '\n');
        return result.toString();
    }

    /**
     * Supplies the rendered HTML as UTF-8 bytes with a matching text/html content type; it can be
     * read repeatedly but not written.
     */
    private static class HtmlDataSource implements DataSource {
        private String _html;

        public HtmlDataSource(String html) {
            _html = html;
        }

        public String getName() {
            return "html";
        }

        public InputStream getInputStream() {
            try {
                return new ByteArrayInputStream(_html.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        public OutputStream getOutputStream() throws IOException {
            throw new UnsupportedOperationException();
        }

        public String getContentType() {
            return "text/html;charset=utf-8";
        }
    }

    public void setText(String text) {
        _text = text;
    }
}
