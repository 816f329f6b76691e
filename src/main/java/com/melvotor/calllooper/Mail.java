/*
 * The setters fill in the message fields, and send builds everything at the moment it is called.
 * It makes an authenticated SMTP session from the login, then a MIME message with the addresses,
 * subject and date, then a multipart body of the text followed by each attached file. Attachments
 * add up across addAttachment calls, while every other setter replaces its value. Besides the
 * login only To is required; Cc and Bcc start empty.
 */
package com.melvotor.calllooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * One email sent over SMTP with the sender's own login, through the sender's provider (gmail or
 * yahoo, the two the sender screen admits). The system properties calllooper.smtp.host,
 * calllooper.smtp.port and calllooper.smtp.ssl point it at another SMTP server.
 */
public class Mail {

	/**
	 * From, subject and body default to empty strings; the login has no default.
	 */
	private String mUser, mPassword, mFrom = "", mSubject = "", mBody = "";
	private String[] mTo = {}, mCc = {}, mBcc = {};
	private List<String> mAttachments = new ArrayList<String>();

	public Mail(String user, String password) {
		mUser = user;
		mPassword = password;
	}

	public void setTo(String[] to) {
		mTo = to;
	}

	public void set_cc(String[] cc) {
		mCc = cc;
	}

	public void set_bcc(String[] bcc) {
		mBcc = bcc;
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public void setBody(String body) {
		mBody = body;
	}

	/**
	 * Files by path, attached in this order after the body.
	 */
	public void addAttachment(List<String> files) {
		mAttachments.addAll(files);
	}

	/**
	 * Returns false, sending nothing, without a login or a recipient. A refused login or delivery
	 * throws.
	 */
	public boolean send() throws Exception {
		if (mUser.equals("") || mPassword.equals("") || mTo.length == 0) {
			return false;
		}
		Properties props = new Properties();
		// The host follows the login: a user containing "yahoo" goes to that provider's server,
		// and every other login goes to the gmail server; the system property overrides both.
		props.put("mail.smtp.host", System.getProperty("calllooper.smtp.host",
				mUser.contains("yahoo") ? "smtp.mail.yahoo.com" : "smtp.gmail.com"));
		// The default is port 465 with SSL from the first byte; both can be overridden for another
		// server.
		props.put("mail.smtp.port", System.getProperty("calllooper.smtp.port", "465"));
		props.put("mail.smtp.ssl.enable", System.getProperty("calllooper.smtp.ssl", "true"));
		props.put("mail.smtp.auth", "true");
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// The session asks for credentials when it connects and always gets the
				// constructor's user and password.
				return new PasswordAuthentication(mUser, mPassword);
			}
		});

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(mFrom));
		message.setRecipients(Message.RecipientType.TO, addresses(mTo));
		message.setRecipients(Message.RecipientType.CC, addresses(mCc));
		message.setRecipients(Message.RecipientType.BCC, addresses(mBcc));
		message.setSubject(mSubject);
		message.setSentDate(new Date());

		MimeMultipart content = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText(mBody);
		content.addBodyPart(body);
		for (String file : mAttachments) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(file);
			content.addBodyPart(attachment);
		}
		message.setContent(content);
		// Transport.send connects, authenticates and delivers in one call and throws on any
		// refusal, so true is returned only after the server accepts the message.
		Transport.send(message);
		return true;
	}

	private static InternetAddress[] addresses(String[] list) throws MessagingException {
		InternetAddress[] addresses = new InternetAddress[list.length];
		for (int i = 0; i < list.length; i++) {
			// Each entry is trimmed, so a list split on commas with spaces after them still
			// parses; a malformed address throws MessagingException.
			addresses[i] = new InternetAddress(list[i].trim());
		}
		return addresses;
	}
}
