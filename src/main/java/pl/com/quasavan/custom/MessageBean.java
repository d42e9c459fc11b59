/*
 * Carries one event record between the database layer and its callers: its identity, description,
 * analyzer, device serial, three timestamps and the receive and accept client details.
 * PGEDBExtension fills it from query rows and reads it when inserting a message or accepting one.
 */
package pl.com.quasavan.custom;

import java.util.Date;

import pl.com.quasavan.logic.PGEDesc;

public class MessageBean {
	/**
	 * Zero until the database assigns an id. registerMessage skips any bean whose id is above
	 * zero, and after an insert it stores the returned id here.
	 */
	private long id;
	private PGEDesc desc;
	private String analyzerName;
	private long deviceSerialNo;
	private Date deviceTime;
	private Date serverTime;
	private Date recvTime;
	private String recvClient;
	/**
	 * Null for messages not yet accepted. getPendingMessages selects exactly those rows and never
	 * sets this field.
	 */
	private Date acceptTime;
	private String acceptClient;
	private String evt;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public PGEDesc getDesc() {
		return desc;
	}

	public void setDesc(PGEDesc desc) {
		this.desc = desc;
	}

	public String getAnalyzerName() {
		return analyzerName;
	}

	public void setAnalyzerName(String analyzerName) {
		this.analyzerName = analyzerName;
	}

	public long getDeviceSerialNo() {
		return deviceSerialNo;
	}

	public void setDeviceSerialNo(long deviceSerialNo) {
		this.deviceSerialNo = deviceSerialNo;
	}

	public Date getDeviceTime() {
		return deviceTime;
	}

	public void setDeviceTime(Date deviceTime) {
		this.deviceTime = deviceTime;
	}

	public Date getServerTime() {
		return serverTime;
	}

	public void setServerTime(Date serverTime) {
		this.serverTime = serverTime;
	}

	public Date getRecvTime() {
		return recvTime;
	}

	public void setRecvTime(Date recvTime) {
		this.recvTime = recvTime;
	}

	public String getRecvClient() {
		return recvClient;
	}

	public void setRecvClient(String recvClient) {
		this.recvClient = recvClient;
	}

	public Date getAcceptTime() {
		return acceptTime;
	}

	public void setAcceptTime(Date acceptTime) {
		this.acceptTime = acceptTime;
	}

	public String getAcceptClient() {
		return acceptClient;
	}

	public void setAcceptClient(String acceptClient) {
		this.acceptClient = acceptClient;
	}

	public String getEvt() {
		return evt;
	}

	public void setEvt(String evt) {
		this.evt = evt;
	}
}
