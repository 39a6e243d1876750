/*
 * Builds and queues client operations for an HTTP-routed game service, covering login and
 * registration, buddies, rooms, matchmaking and score tables. The constructor puts this instance
 * and the listener in ClientState's static fields, so the last client created is the one the rest
 * of the program sees. Each send method builds an OperationRequest from the current serverUrl and
 * sessionKey and appends it to ClientState.outgoing; nothing here transmits it. Name handling
 * spans sendCredentials and handleLoginReply, where awaitingName decides which actor name is sent
 * and whether the name from a successful reply is saved.
 */
package unnamed;

import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class PhotonClient {
	
	/**
	 * Sent under serialKey with every login or register request.
	 */
	public String serial = "2.5.1.4J";
	public static String appId;
	public static String region;
	public String name;
	public String password;
    // extra data sent with the join and create operations
	public static String extraData;
	/**
	 * Table name put on score submissions and queries; it stays empty until a caller assigns it.
	 */
	public String scoreTable = "";
    public Connection connection;
    /**
     * The name and password given at construction; sendCredentials sends them alongside the
     * current ones, and the name checks compare against originalName.
     */
    private String originalName;
    private String originalPassword;
    // true while no player name has been stored yet
    public boolean awaitingName;
    /**
     * Never assigned in this class, so requests built before a caller sets it carry null,
     * including the poll request made in the constructor.
     */
    public byte[] sessionKey; 
    public static byte[] emptyBytes = new byte[0];
    // current Actor Name
    public String actorName = "";
	//active connection details
	public String serverUrl = "http://neutron.exitgames.com/router/";
    // default name
    public String defaultName;

	/**
	 * name must not be null, because isNameUnchanged, isNameValid and sendCredentials call methods
	 * on originalName.
	 */
	public PhotonClient(MIDlet midlet, String defaultName, byte[] appData,
			String name, String password, GameListener listener) {
        // Static registration means a second client replaces the first for every user of
        // ClientState.
        ClientState.client = this;
        ClientState.listener = listener;
        
        if (midlet.getAppProperty("Serial") != null) serial = midlet.getAppProperty("Serial");
        this.name = name;
        this.password = password;
        actorName = ClientState.loadPlayerName();
        awaitingName = (actorName == "");
        // Writes four bytes into the shared header at offset 10, so appData needs at least four
        // bytes, and the values affect every request that uses that header.
        if (appData != null) System.arraycopy(appData, 0, OperationRequest.header, 10, 4);
        // The cast keeps only the low 16 bits of the random int.
        ClientState.randomSeed = (short) new Random().nextInt();
        // The poll request is built once here; setServerUrl keeps its url in step afterwards.
        ClientState.pollRequest = new OperationRequest(serverUrl, sessionKey, (byte) 22);
        
        this.originalName = name;
        this.originalPassword = password;
        this.defaultName = defaultName;
		
	}
	
    public final void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        // Requests already queued keep the url they were built with; only the poll request and
        // requests built later follow the change.
        if (ClientState.pollRequest != null) ClientState.pollRequest.url = serverUrl;
    }
    
    /// <summary>Resets the outgoing queue and sending status</summary>
    /// <param name="reset">Whether to clear operation queue.<br/></param>
    public final void clearOutgoing(boolean reset) {
        if (reset) ClientState.outgoing.removeAllElements();
        // sending is cleared even when the queue is kept.
        ClientState.sending = false;
    }
    
	/// <summary>Sends a ping to the current server.</summary>
	public final void sendPing() {
		OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 0);
		ClientState.outgoing.addElement(operationRequest);
    }
	
	/// <summary>Checks whether the player name is still the one given when the client was created</summary>
	public final boolean isNameUnchanged() {
		return originalName.equals(name);
	}
	
    /// <summary>Checks that the player name has 3 to 10 characters and differs from the original one</summary>
    /// <param name="name">Entered player name.<br/></param>
	public final boolean isNameValid(String name) {
		// With originalName "Guest", "guest" fails the case-blind check and "Al" fails the length
		// check, while "Robin" passes.
		return name.length() >= 3 && name.length() <= 10 && !name.toLowerCase().equals(originalName.toLowerCase());
	}
	
    /// <summary>Checks that the password has 4 to 10 characters and differs from the name</summary>
    /// <param name="name">Entered player name.<br/></param>
    /// <param name="password">Entered password.<br/></param>
    public final boolean isPasswordValid(String name, String password) {
        // For name "anna", "ANNA" is rejected by the case-blind check and "anna1" passes.
        return password.length() >= 4 && password.length() <= 10 && !password.toLowerCase().equals(name.toLowerCase());
    }
    
	/**
	 * sendLogin and sendRegister differ only in the operation code they pass to sendCredentials.
	 */
	public final void sendLogin(String nick, String password, String dataString) {
		name = nick;
		this.password = password;
		// extraData is static, so the value is shared by every client and reused by later
		// credential requests; null becomes "-", which keeps the extra data field in the request.
		extraData = dataString == null ? "-" : dataString;
		sendCredentials((byte) 47);
	}
	
    public final void sendRegister(String nick, String password, String dataString) {
        name = nick;
        this.password = password;
        extraData = dataString == null ? "-" : dataString;
        sendCredentials((byte) 62);
    }
	
    /// <summary>Queues the login or register operation with the names, passwords and version</summary>
    /// <param name="operationCode">Operation code byte.<br/></param>
    public final void sendCredentials(byte operationCode) {
        // an unchanged or not yet stored name is sent as the default name
        if (originalName.equals(name) || awaitingName) actorName = defaultName;
        // Built with a null session key, unlike the other operations in this class.
        OperationRequest operationRequest = new OperationRequest(serverUrl, null, operationCode);
        operationRequest.setField(ClientState.originalNameKey, originalName);
        operationRequest.setField(ClientState.originalPasswordKey, originalPassword);
        operationRequest.setField(ClientState.actorNameKey, actorName);
        operationRequest.setField(ClientState.nameKey, name);
        operationRequest.setField(ClientState.passwordKey, password);
        operationRequest.setField(ClientState.serialKey, serial);
        if (extraData != null) operationRequest.setField(ClientState.extraDataKey, extraData);
        ClientState.outgoing.addElement(operationRequest);
        // The request already holds the actorName set above; clearing it afterwards leaves
        // actorName null until handleLoginReply saves a name from a successful reply.
        if (awaitingName) actorName = null;
    }
	
    public final void handleLoginReply(OperationRequest response) {
        // Reads the code from the response fields, not from resultCode as getReturnCode does; a
        // value that is not an Integer would throw ClassCastException.
        Integer returnCode = (Integer) response.getField(ClientState.resultCodeKey);
        if (returnCode == null || returnCode.intValue() != 0) return;
        // The name is saved only once, because awaitingName then becomes false; if the name still
        // equals the original, nothing is saved and actorName stays null.
        if (awaitingName && !isNameUnchanged()) {
        	actorName = (String) response.getField(ClientState.actorNameKey);
            ClientState.saveName(actorName);
            awaitingName = false;
        }
    }
    
    public final void sendLogout() {
        OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 20);
        ClientState.outgoing.addElement(operationRequest);
    }
    
	public final void sendGetBuddyList() {
		OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 44);
		ClientState.outgoing.addElement(operationRequest);
    }
    
    public final void sendSetBuddy(String buddyName, Byte type) {
        OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 45);
        operationRequest.setField(ClientState.nameKey, buddyName);
        operationRequest.setField(ClientState.userTypeKey, type);
        ClientState.outgoing.addElement(operationRequest);
    }
    
    public final void sendDecline(String asid) {
        OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 31);
        operationRequest.setField(ClientState.roomNameKey, asid);
        ClientState.outgoing.addElement(operationRequest);
    }
    
    public final void sendJoin(String asid) {
        OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 18);
        operationRequest.setField(ClientState.roomNameKey, asid);
        // sendJoin, sendInvite, sendPublicGame and sendMatchmaking all send this same format
        // string.
        operationRequest.setField(ClientState.formatKey, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        ClientState.outgoing.addElement(operationRequest);
    }
    
    public final void sendInvite(String[] buddyNames, int maxPlayers, int minPlayers, String gameName) {
        OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 24);
        operationRequest.setField(ClientState.gameNameKey, gameName);
        // maxPlayers goes under slotsKey and minPlayers under maxSlotsKey; sendPublicGame and
        // sendMatchmaking use the same mapping.
        operationRequest.setField(ClientState.slotsKey, new Integer(maxPlayers));
        operationRequest.setField(ClientState.maxSlotsKey, new Integer(minPlayers));
        operationRequest.setField(ClientState.formatKey, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        operationRequest.setField(ClientState.inviteesKey, buddyNames);
        ClientState.outgoing.addElement(operationRequest);
    }
    
    public final void sendPublicGame(int maxPlayers, int minPlayers, String gameName) {
        OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 26);
        operationRequest.setField(ClientState.gameNameKey, gameName);
        operationRequest.setField(ClientState.slotsKey, new Integer(maxPlayers));
        operationRequest.setField(ClientState.maxSlotsKey, new Integer(minPlayers));
        operationRequest.setField(ClientState.formatKey, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        ClientState.outgoing.addElement(operationRequest);
    }
    
    public final void sendMatchmaking(int maxPlayers, int minPlayers, String gameName, int skill) {
        OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 43);
        operationRequest.setField(ClientState.gameNameKey, gameName);
        operationRequest.setField(ClientState.slotsKey, new Integer(maxPlayers));
        operationRequest.setField(ClientState.maxSlotsKey, new Integer(minPlayers));
        operationRequest.setField(ClientState.formatKey, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        operationRequest.setField(ClientState.skillKey, new Integer(skill));
        ClientState.outgoing.addElement(operationRequest);
    }
    
	public final void sendAbortMatchmaking() {
		OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 38);
		ClientState.outgoing.addElement(operationRequest);
    }
    
    public final void sendSkill(int skill) {
        OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 36);
        operationRequest.setField(ClientState.skillKey, new Integer(skill));
        ClientState.outgoing.addElement(operationRequest);
    }
    
    public final void sendSubmitScore(long score, byte source, String[] customValues, String format) {
        OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 2);
        // The score is stored as a Long under timeoutKey, and the custom values go under
        // playerNamesKey.
        operationRequest.setField(ClientState.timeoutKey, new Long(score));
        // Uses scoreTable as it is at call time, which is the empty string unless a caller has set
        // it.
        operationRequest.setField(ClientState.tableKey, scoreTable);
        operationRequest.setField(ClientState.playerTypeKey, new Byte(source));
        operationRequest.setField(ClientState.playerNamesKey, customValues);
        operationRequest.setField(ClientState.formatKey, format);
        ClientState.outgoing.addElement(operationRequest);
    }
    
    /// <summary>Asks for the score table rows from a rank on</summary>
    public final void sendScoresFromRank(int firstRank, int count, String format, String serverQuery, int maxNumber) {
        OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 8);
        operationRequest.setField(ClientState.firstRankKey, new Integer(firstRank));
        operationRequest.setField(ClientState.tableKey, scoreTable);
        // fillRequest queues the request itself, so callers must not add it to outgoing as well.
        fillRequest(operationRequest, count, format, serverQuery, maxNumber);
    }
    
    private final void fillRequest(OperationRequest operationRequest, int count, String format, String serverQuery, int maxNumber) {
        // default list format when none is given
        if (format == null || format.length() == 0) format = "{i}$${p,2}. {un} ({s})$${ui}";
        operationRequest.setField(ClientState.rowCountKey, new Integer(count));
        operationRequest.setField(ClientState.formatKey, format);
        operationRequest.setField(ClientState.secondaryKey, serverQuery);
        operationRequest.setField(ClientState.maxPlayersKey, new Integer(maxNumber));
        ClientState.outgoing.addElement(operationRequest);
    }
    
    public final void sendScoresNearUser(String userName, int offset, int count, String format, String serverQuery, int maxNumber) {
        OperationRequest operationRequest = new OperationRequest(serverUrl, sessionKey, (byte) 10);
        operationRequest.setField(ClientState.nameKey, userName);
        operationRequest.setField(ClientState.tableKey, scoreTable);
        // The offset is sent under slotKey next to userName to ask for rows around that user.
        operationRequest.setField(ClientState.slotKey, new Integer(offset));
        fillRequest(operationRequest, count, format, serverQuery, maxNumber);
    }
    
    public final void onJoinFailed(String localRoomName, String serverQuery) {
        // After a failed join, awaitingName is false, so sendCredentials substitutes defaultName
        // only while the name is unchanged.
        awaitingName = false;
        // Event 403 carries null here but an empty array from onCreateFailed and getReturnCode, so
        // listeners must handle both.
        ClientState.onEvent(403, null);
    }
    
    /// <summary>Checks the return code received with an operation response</summary>
    /// <param name="response">Operation response.<br/></param>
    /// <returns>Error code returned by server; on zero the listener is notified</returns>
    public final int getReturnCode(OperationRequest response) {
        // A nonzero code is passed back without raising any event.
        if (response.resultCode != 0) {
            return response.resultCode;
        }
        ClientState.onEvent(403, new String[0]);
        return 0;
	}

	public final void onCreateFailed(String localRoomName, String serverQuery) {
		ClientState.onEvent(403, new String[0]);
	}

}
