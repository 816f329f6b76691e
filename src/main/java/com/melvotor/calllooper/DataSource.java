/*
 * Holds one record's values as plain fields, each read and written through a getter and setter
 * that store and return the value unchanged, with no checks or conversion. A record is either
 * built empty and filled through setters, or built in one call through the long constructor, which
 * sets every field except _id and length. Values such as datetime and occurrence are kept as
 * strings and most others as ints, so any format or meaning is decided by the code that reads
 * them.
 */
package com.melvotor.calllooper;

public class DataSource {
	/**
	 * Neither constructor sets this, so it stays 0 until set_id is called.
	 */
	private int _id;
	private String action;
    private String phnumber;
	private String datetime;
	private String occurrence;
	private String name;
	/**
	 * The method named setRepeat writes this field, not the field named setRepeat further down.
	 */
	private int repeat;
	/**
	 * Boxed Long, so it can be null; unboxing a null result of getDelay into a long throws
	 * NullPointerException.
	 */
	private Long delay;
    private int hangup;
    private int callAnswer;
    private int speaker;
    private int callVolume;
	private int hidenr;
	/**
	 * The long constructor has no parameter for this, so it is 0 until setLength is called.
	 */
	private int length;
	private int alarm;
	private String alarmuri;
	private int vibrate;
	private String status;
	private int cancelled;
	private String sms;
	private int reply;
	private String block;
	private String blockDatetime;
	private String blockMode;
    /**
     * Read and written through getSetRepeat and setSetRepeat; the constructor's setRepeat
     * parameter also lands here.
     */
    private int setRepeat;
    private String email_from;
    private String email_to;
    private String email_password;
    private String email_cc;
    private String email_bcc;
    private String email_subject;
    private String email_attach;
    private String email_body;
	
	/**
	 * Leaves every int at 0, and delay and every String at null; fields are then filled through
	 * the setters.
	 */
	public DataSource(){}
	
	/**
	 * Parameter order differs from field order: email_password comes before email_to, and
	 * email_body before email_attach. Since these are all Strings, passing them in field order
	 * still compiles but stores the values in the wrong fields, so callers must follow this
	 * parameter list.
	 */
	public DataSource(String action, String phnumber, String datetime, String occurrence, String name,
	                int repeat, Long delay, int hangup, int callAnswer, int speaker, int callVolume,
	                int hidenr, int alarm, String alarmuri, int vibrate, String status, int cancelled,
	                String sms, int reply, String block, String blockDatetime, String blockMode,
	                int setRepeat, String email_from, String email_password, String email_to,
	                String email_cc, String email_bcc, String email_subject, String email_body, String email_attach) {
		this.action = action;
		this.phnumber = phnumber;
		this.datetime = datetime;
		this.occurrence = occurrence;
		this.name = name;
		this.repeat = repeat;
		this.delay = delay;
        this.hangup = hangup;
        this.callAnswer = callAnswer;
		this.speaker = speaker;
		this.callVolume = callVolume;
		this.hidenr = hidenr;
		this.alarm = alarm;
		this.alarmuri = alarmuri;
		this.vibrate = vibrate;
		this.status = status;
		this.cancelled = cancelled;
		this.sms = sms;
		this.reply = reply;
		this.block = block;
		this.blockDatetime = blockDatetime;
		this.blockMode = blockMode;
		this.setRepeat = setRepeat;
		
		this.email_from = email_from;
		this.email_to = email_to;
		this.email_password = email_password;
		this.email_cc = email_cc;
		this.email_bcc = email_bcc;
		this.email_subject = email_subject;
		this.email_attach = email_attach;
		this.email_body = email_body;
	}

    public int get_id() {
	
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public Long getDelay() {
		return delay;
	}

	/**
	 * Accepts null, which getDelay then returns as is.
	 */
	public void setDelay(Long delay) {
		this.delay = delay;
	}

	public int getHangup() {
		return hangup;
	}

	public void setHangup(int hangup) {
		this.hangup = hangup;
	}

	public int getAlarm() {
		return alarm;
	}

	public void setAlarm(int alarm) {
		this.alarm = alarm;
	}

	public int getHidenr() {
		return hidenr;
	}

	public void setHidenr(int hidenr) {
		this.hidenr = hidenr;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getReply() {
		return reply;
	}

	public void setReply(int reply) {
		this.reply = reply;
	}

	public int getCallVolume() {
		return callVolume;
	}

	public void setCallVolume(int callVolume) {
		this.callVolume = callVolume;
	}

	public int getSpeaker() {
		return speaker;
	}

	public void setSpeaker(int speaker) {
		this.speaker = speaker;
	}
	
	public int getVibrate() {
		return vibrate;
	}

	public void setVibrate(int vibrate) {
		this.vibrate = vibrate;
	}

	public int getCancelled() {
		return cancelled;
	}

	public void setCancelled(int cancelled) {
		this.cancelled = cancelled;
	}


    public int getCallAnswer() {
        return callAnswer;
    }

    public void setCallAnswer(int callAnswer) {
        this.callAnswer = callAnswer;
    }

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPhnumber() {
		return phnumber;
	}

	public void setPhnumber(String phnumber) {
		this.phnumber = phnumber;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getSms() {
		return sms;
	}

	public void setSms(String sms) {
		this.sms = sms;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBlock() {
		return block;
	}

	public void setBlock(String block) {
		this.block = block;
	}

	public String getAlarmuri() {
		return alarmuri;
	}

	public void setAlarmuri(String alarmuri) {
		this.alarmuri = alarmuri;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOccurrence() {
		return occurrence;
	}

	public void setOccurrence(String occurrence) {
		this.occurrence = occurrence;
	}

	public String getBlockDatetime() {
		return blockDatetime;
	}

	public void setBlockDatetime(String blockDatetime) {
		this.blockDatetime = blockDatetime;
	}

	public String getBlockMode() {
		return blockMode;
	}

	public void setBlockMode(String blockMode) {
		this.blockMode = blockMode;
	}

	public int getSetRepeat() {
		return setRepeat;
	}

	public void setSetRepeat(int setRepeat) {
		this.setRepeat = setRepeat;
	}
	
	public String getEmail_from() {
		return email_from;
	}

	public void setEmail_from(String email_from) {
		this.email_from = email_from;
	}

	public String getEmail_to() {
		return email_to;
	}

	public void setEmail_to(String email_to) {
		this.email_to = email_to;
	}

	public String getEmail_password() {
		return email_password;
	}

	public void setEmail_password(String email_password) {
		this.email_password = email_password;
	}

	public String getEmail_cc() {
		return email_cc;
	}

	public void setEmail_cc(String email_cc) {
		this.email_cc = email_cc;
	}

	public String getEmail_bcc() {
		return email_bcc;
	}

	public void setEmail_bcc(String email_bcc) {
		this.email_bcc = email_bcc;
	}

	public String getEmail_subject() {
		return email_subject;
	}

	public void setEmail_subject(String email_subject) {
		this.email_subject = email_subject;
	}

	public String getEmail_body() {
		return email_body;
	}

	public void setEmail_body(String email_body) {
		this.email_body = email_body;
	}
	/**
	 * Like the other getters, returns whatever was stored, or null when neither the constructor
	 * nor setEmail_attach set it.
	 */
	public String getEmail_attach() {
		return email_attach;
	}

	public void setEmail_attach(String email_attach) {
		this.email_attach = email_attach;
	}

}
