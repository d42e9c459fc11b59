/*
 * Holds PostgreSQL connection settings, which are serializable and bound to XML attributes through
 * the annotated JAXB getters. PGEDBExtension builds its JDBC URL and login from these values.
 */
package pl.com.quasavan.logic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

public class DBParameters implements Serializable {

	private static final long serialVersionUID = 2L;
	
	private String db_host;
	private String db_user;
	private String db_pass;
	private String db_name;
	private int db_port;
	

	public DBParameters(String db_host, int db_port, String db_user,
			String db_pass, String db_name) {
		this.db_host = db_host;
		this.db_port = db_port;
		this.db_user = db_user;
		this.db_pass = db_pass;
		this.db_name = db_name;
	}
	/**
	 * Leaves every field empty, so isCorrect stays false until the setters fill them.
	 */
	public DBParameters(){
		db_host=null;
		db_port=0;
		db_user=null;
		db_pass=null;
		db_name=null;
	}
	/**
	 * Valid only when the host, user, password and name are non-null and not blank after trimming,
	 * and the port is non-zero. For example, a host made of spaces, or port 0, fails the check.
	 */
	public boolean isCorrect(){
		return db_host!=null && db_host.trim().length()>0
		&& db_user!=null && db_user.trim().length()>0
		&& db_pass!=null && db_pass.trim().length()>0
		&& db_name!=null && db_name.trim().length()>0
		&& db_port!=0;
	}
	
	@XmlAttribute(name = "host")
	public String getDb_host() {
		return db_host;
	}

	public void setDb_host(String db_host) {
		this.db_host = db_host;
	}

	@XmlAttribute(name = "name")
	public String getDb_name() {
		return db_name;
	}

	public void setDb_name(String db_name) {
		this.db_name = db_name;
	}

	@XmlAttribute(name = "pass")
	public String getDb_pass() {
		return db_pass;
	}

	public void setDb_pass(String db_pass) {
		this.db_pass = db_pass;
	}

	@XmlAttribute(name = "port")
	public int getDb_port() {
		return db_port;
	}

	public void setDb_port(int db_port) {
		this.db_port = db_port;
	}

	/**
	 * Unlike the other attributes, the user is written under the name db-user.
	 */
	@XmlAttribute(name = "db-user")
	public String getDb_user() {
		return db_user;
	}

	public void setDb_user(String db_user) {
		this.db_user = db_user;
	}

}
