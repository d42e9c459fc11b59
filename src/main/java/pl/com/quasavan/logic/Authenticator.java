/*
 * Runs a challenge-response login against a registered server over a command client. initAuth
 * resets the state and sends the first command, and each server reply is then passed to
 * responseReceived. An initAuth reply is answered by sending an MD5 digest of the alName, the
 * password and the challenge, and an auth reply ends the exchange. isFinished and isAuthenticated
 * expose the outcome, and a non-null string from responseReceived is a message for the user.
 */
package pl.com.quasavan.logic;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.xml.sax.Attributes;

import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.Messages;

public class Authenticator {

	private RegisteredServer registeredServer;
	private CommandClient commandClient;
	private boolean auth;
	private boolean finished;
	private boolean authSend;
	private String pass;

	public Authenticator(RegisteredServer rs) {
		registeredServer = rs;
		auth = false;
		finished = false;
	}

	/**
	 * Stores the password for later retries, clears all flags and returns whether the init command
	 * was sent.
	 */
	public boolean initAuth(CommandClient cl, String pass) {
		this.pass = pass;

		commandClient = cl;
		auth = false;

		finished = false;
		authSend = false;

		return registeredServer.sendInitAuthCommand(cl);
	}

	/**
	 * Repeats the handshake using the password saved by the other overload. With no password
	 * saved, it sends nothing and returns false.
	 */
	public boolean initAuth(CommandClient cl) {
		this.commandClient = cl;
		this.auth = false;

		this.finished = false;
		this.authSend = false;

		if (this.pass != null)
			return registeredServer.sendInitAuthCommand(cl);
		else
			return false;
	}

	public boolean isAuthenticated() {
		return auth;
	}

	/**
	 * Returns null when the reply is ignored or authentication succeeds, and otherwise a localized
	 * progress or error text.
	 */
	public String responseReceived(Attributes atts) {

		String err = null;

		if (authSend == false
				&& "initAuth".equalsIgnoreCase(atts.getValue("command"))) {

			String challenge = atts.getValue("challenge");

			// The first two characters are skipped as a prefix before hex decoding. A challenge of
			// two characters or fewer is ignored, and no response is sent.
			if (challenge.length() > 2) {
				byte[] rand = HexConverter.hexToBin(challenge.substring(2));

				// getBytes encodes both strings with the platform default charset.
				byte[] pa = pass.getBytes();
				byte[] al = registeredServer.getAlName().getBytes();

				// response = alName ':' pass ':' challenge bytes
				byte[] resp = new byte[rand.length + pa.length + al.length + 2];

				// For example, alName AL1, password pw and challenge 0x0A0B give the nine bytes A
				// L 1 : p w : 0x0A 0x0B. Their MD5 digest is then sent as 0x followed by its hex.
				System.arraycopy(al, 0, resp, 0, al.length);
				resp[al.length] = ':';
				System.arraycopy(pa, 0, resp, al.length + 1, pa.length);
				resp[al.length + 1 + pa.length] = ':';
				System.arraycopy(rand, 0, resp, al.length + 1 + pa.length + 1,
						rand.length);

				try {

					MessageDigest md = MessageDigest.getInstance("MD5");

					if (registeredServer.sendAuthCommand(commandClient, "0x"
							+ HexConverter.binToHex(md.digest(resp)))) {
						// Once authSend is set, further initAuth replies are ignored until
						// initAuth is called again.
						authSend = true;
						err = Messages.getString("AuthenticationDialog.AuthInit");
					} else {
						err = Messages.getString("AuthenticationDialog.AuthDisc");
					}
				} catch (NoSuchAlgorithmException e) {
					err = Messages.getString("AuthenticationDialog.AuthMD5Error");
				}
			}
		}

		if (authSend == true
				&& "auth".equalsIgnoreCase(atts.getValue("command"))) {
			// Any auth reply ends the exchange. Only a challengeResult of OK, in any letter case,
			// marks success; any other value is appended to the failure message.
			finished = true;
			if ("OK".equalsIgnoreCase(atts.getValue("challengeResult"))) {
				auth = true;
			} else {
				err = Messages.getString("AuthenticationDialog.AuthFailed") + atts.getValue("challengeResult");
			}
		}

		return err;
	}

	public boolean isFinished() {
		return finished;
	}

}
