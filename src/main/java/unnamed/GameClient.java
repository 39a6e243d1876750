package unnamed;

import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class GameClient {
	
	public PeerListener listener;
	
	
	
	/* the application name of a game */
	public static String appName = null;
	/* an application version name of a game */
	public static String appVersionName = null;
	
	
	/* the current room name */
	public static String roomName = null;
	
	/* the session key passed with the requests */
	public byte[] sessionKey = null;
	

	/* for logging in to the server*/
	public String userName;
	public String password;
	
	public String serverUrl = "http://neutron.exitgames.com/router/";
	
	/* the application ID of the game */
	public String appId;
	

	/* the nickname sent with game requests */
	public String nickname = "";
	/* true, if no player name was stored yet */
	public boolean isNewLogin;
	
	// version of the client, can be overridden by the "Serial" application property
	public String version = "2.5.1.4J";
	
	public static byte[] EMPTY = new byte[0];
	
	public String playerName = "";
	
	
	/**
	 * Constructor with needed base parameters
	 * @param appId Application ID
	 * @param appData application Data, bytes 0 to 3 are copied into the request header
	 * @param username the user name to log in with
	 * @param password the password the user is logging in with
	 */
	public GameClient(MIDlet game, String appId, byte[] appData, String username, String password, ErrorCallback err)
	{
		Protocol.client = this;
		Protocol.errorCallback = err;
		if (game.getAppProperty("Serial") != null)
			version = game.getAppProperty("Serial");
		
		this.userName = username;
		this.password = password;
		
		playerName = Protocol.loadPlayerName();
		isNewLogin = playerName == "";
		
		if (appData != null)
			System.arraycopy(appData, 0, Request.header, 10, 4);
		
        Protocol.sessionId = (short)new Random().nextInt();
		Protocol.baseRequest = new Request (serverUrl, sessionKey, (byte) 22);

		originalName = username;
		originalPassword = password;
		this.appId = appId;
	}

	public final void setServerUrl(String url){
		serverUrl = url;
		if(Protocol.baseRequest != null)
			Protocol.baseRequest.url = url;
    }
	
	public final void reset(boolean gui){
        if(gui){
            Protocol.queue.removeAllElements();
        }
        Protocol.sending = false;
    }
	
	////////////////////////////////////////////////////////
	///////////////////// CONNECTING ///////////////////////
	////////////////////////////////////////////////////////
	
	
	/**
	 * 
	 * Connects to the server
	 */
	public final void sendInit(){
		Request r;
		r = new Request (serverUrl, sessionKey, (byte) 0);
		Protocol.queue.addElement(r);
	}
	
	private String originalName;
	private String originalPassword;
	
	public final boolean isSameUser(){
		return originalName.equals(userName);
	}
	
	
	public final boolean isValidName(String name){
		if (name.length() < 3 || name.length() > 10 || name.toLowerCase().equals(originalName.toLowerCase()))
			return false;
		
		return true;
	}
	
	public final boolean isValidPassword(String oldPassword, String password){
		if (password.length() < 4 || password.length() > 10 || password.toLowerCase().equals(oldPassword.toLowerCase()))
			return false;
		
		return true;
	}
	
	/**
	 * Sends a login request to the server.
	 * @param username the user to login with
	 * @param password the password the user has input
	 * @param roomname the room to join after login, null sends "-"
	 */
	public final void login(String username, String password, String roomname){				
		
		this.userName = username;
		this.password = password;
		
		roomName = roomname==null ? "-" : roomname;
		sendLogin((byte) 47);
	}
	
	/**
	 * Registers to the server.
	 * 
	 * @param username the user to register for
	 * @param password the password the user has input
	 * @param roomname the room to join after login, null sends "-"
	 * 
	 */
	public final void register(String username, String password, String roomname){				
		this.userName = username;
		this.password = password;
		
		roomName = roomname==null ? "-" : roomname;
		sendLogin((byte) 62);
	}
	
	/**
	 * Sends a login request to the server (both register and authenticate)
	 * @param type Message type
	 */
	public final void sendLogin(byte type){
		Request r;
		
		if (originalName.equals(userName) || isNewLogin)
			playerName = appId;
		
		r = new Request (serverUrl, null, type);
		r.put(Protocol.KEY_LOGIN_NAME, originalName);
		r.put(Protocol.KEY_LOGIN_PASSWORD, originalPassword);
		
		r.put(Protocol.KEY_PLAYER_NAME, playerName);
		
		r.put(Protocol.KEY_USER_NAME, userName);
		r.put(Protocol.KEY_PASSWORD, password);
		
		r.put(Protocol.KEY_VERSION, version);
		
		if(roomName!=null) r.put(Protocol.KEY_ROOM, roomName);
		Protocol.queue.addElement(r);
		
		if (isNewLogin)
			playerName = null;
	}
	
	
	/**
	 * Called when the server responded to the login command.
	 * @param r the server's login response
	 */
	public final void onResponse(Request r){
		Integer rcode = (Integer) r.get(Protocol.KEY_RETURN_CODE);
		if (rcode!=null && rcode.intValue()==0){
			if (isNewLogin && ! isSameUser()){
				playerName = (String)r.get(Protocol.KEY_PLAYER_NAME);
				Protocol.savePlayerName(playerName);
				isNewLogin = false;
			}
		}
	}
	
	////////////////////////////////////////////////////////
	/////////////////////// ROOMS //////////////////////////
	////////////////////////////////////////////////////////
		
	/**
	 * Leaves the last room joined.
	 */
	public final void sendLeave(){
		Request r;
		r = new Request (serverUrl, sessionKey, (byte) 20);
		Protocol.queue.addElement(r);
	}
	
	////////////////////////////////////////////////////////
	/////////////////////// GENERAL ////////////////////////
	////////////////////////////////////////////////////////
	
	/**
	 * Sends a heartbeat to the server.
	 */
	public final void sendHeartbeat(){
		Request r;
		r = new Request (serverUrl, sessionKey, (byte) 44);
		Protocol.queue.addElement(r);
	}

	/**
	 * Sends a setting to the server.
	 * @param name the nickname
	 * @param status the player's status
	 */
	public final void sendSetting(String name, Byte status){
		Request r;
		r = new Request (serverUrl, sessionKey, (byte) 45);
		r.put(Protocol.KEY_USER_NAME, name);
		r.put(Protocol.KEY_STATUS, status);
		Protocol.queue.addElement(r);
	}

	/**
	 * Sends a chat message.
	 * @param chat the chat message that should be send.
	 */
	public final void sendChat(String chat) {
		Request r;
		r = new Request (serverUrl, sessionKey, (byte) 31);
		r.put(Protocol.KEY_TEXT, chat);
		Protocol.queue.addElement(r);
	}
	
	/**
	 * Sends the nickname of the player.
	 * @param nick the new nickname
	 */
	public final void sendName(String nick){
		Request r;
		r = new Request (serverUrl, sessionKey, (byte) 18);
		r.put(Protocol.KEY_TEXT, nick);
		
		r.put(Protocol.KEY_FORMAT, "{n}$${un}$${s}$${k}$${ui}$${ul}");
		Protocol.queue.addElement(r);
	}

	////////////////////////////////////////////////////////
	////////////////// ROOM COMMANDS ///////////////////////
	////////////////////////////////////////////////////////
	
	/**
	 * sends a join room request
	 * @param names database keys
	 * @param initialKickCount
	 * @param initialSpectatorElo
	 * @param roomName room name
	 */
	public final void sendJoinRoom(String[]names, int initialKickCount, int initialSpectatorElo, String roomName){
		Request r;
		
		r = new Request (serverUrl, sessionKey, (byte) 24);
		r.put(Protocol.KEY_ROOM_NAME, roomName);
		r.put(Protocol.KEY_KICK_COUNT, new Integer(initialKickCount));
		r.put(Protocol.KEY_SPECTATOR_ELO, new Integer(initialSpectatorElo));
		r.put(Protocol.KEY_FORMAT, "{n}$${un}$${s}$${k}$${ui}$${ul}");
		r.put(Protocol.KEY_NAMES, names);
		Protocol.queue.addElement(r);
	}
	
	/**
	 * @param initialKickCount
	 * @param initialSpectatorElo
	 * @param roomName room name
	 */
	public final void sendRoomUpdate(int initialKickCount, int initialSpectatorElo, String roomName){
		Request r;
		r = new Request (serverUrl, sessionKey, (byte) 26);
		r.put(Protocol.KEY_ROOM_NAME, roomName);
		r.put(Protocol.KEY_KICK_COUNT, new Integer(initialKickCount));
		r.put(Protocol.KEY_SPECTATOR_ELO, new Integer(initialSpectatorElo));
		r.put(Protocol.KEY_FORMAT, "{n}$${un}$${s}$${k}$${ui}$${ul}");
		Protocol.queue.addElement(r);
	}
	
	////////////////////////////////////////////////////////
	////////////////// ROOM COMMANDS ///////////////////////
	////////////////////////////////////////////////////////
	
	public final void sendPlayerMove(int gameElo, int spectatorElo, String databaseKey, int readyState){
		Request r;
		r = new Request (serverUrl, sessionKey, (byte) 43);
		r.put(Protocol.KEY_ROOM_NAME, databaseKey);
		r.put(Protocol.KEY_KICK_COUNT, new Integer(gameElo));
		r.put(Protocol.KEY_SPECTATOR_ELO, new Integer(spectatorElo));
		r.put(Protocol.KEY_FORMAT, "{n}$${un}$${s}$${k}$${ui}$${ul}");
		r.put(Protocol.KEY_VALUE, new Integer(readyState));
		Protocol.queue.addElement(r);
	}
	
	public final void sendSync(){
		Request r;
		r = new Request (serverUrl, sessionKey, (byte) 38);
		Protocol.queue.addElement(r);
	}

	
	////////////////////////////////////////////////////////
	/////////////////////// GAME ///////////////////////////
	////////////////////////////////////////////////////////

	/**
	 * @param score Score of the player
	 */
	public final void sendScore(int score){
		Request r;
		r = new Request (serverUrl, sessionKey, (byte) 36);
		r.put(Protocol.KEY_VALUE, new Integer(score));
		Protocol.queue.addElement(r);
	}

	
	/**
	 * @param timeNow Current time
	 * @param requestSource source of the request
	 * @param p parameters
	 * @param a format sent with the request
	 */
	public final void sendEvent(long timeNow, byte requestSource, String[] p, String a){
		Request r;
		
	
		r = new Request (serverUrl, sessionKey, (byte) 2);
		r.put(Protocol.KEY_TIME, new Long(timeNow));
		r.put(Protocol.KEY_NICKNAME, nickname);
		r.put(Protocol.KEY_SOURCE, new Byte(requestSource));
		r.put(Protocol.KEY_PARAMETERS, p);
		r.put(Protocol.KEY_FORMAT, a);
		Protocol.queue.addElement(r);
	}

	public final void sendAttack(int target, int attackType, String selectedFields, String a, int time){
		Request r;
		
		r = new Request (serverUrl, sessionKey, (byte) 8);
		r.put(Protocol.KEY_ATTACK_TARGET, new Integer(target));

		r.put(Protocol.KEY_NICKNAME, nickname);
		
		addDisplayFields(r, attackType,selectedFields,a,time);
	}

	public final void sendMessage(String sender, int target, int messageType, String datakey, String a, int time){
		Request r;
		
			
		r = new Request (serverUrl, sessionKey, (byte) 10);
		r.put(Protocol.KEY_USER_NAME, sender);
		
		r.put(Protocol.KEY_NICKNAME, nickname);
		
		r.put(Protocol.KEY_MESSAGE_TARGET, new Integer(target));
		addDisplayFields(r, messageType,datakey,a,time);
	}

	/**
	 * Adds the shared fields and queues the request
	 * @param r Request to add it to
	 * @param delay
	 * @param value display format, a default one is used if null or ""
	 * @param settings
	 * @param key
	 */
	private final void addDisplayFields(Request r, int delay, String value, String settings, int key){
		if (value==null || value.length()==0) value = "{i}$${p,2}. {un} ({s})$${ui}";
	
		r.put(Protocol.KEY_DELAY, new Integer(delay));
		r.put(Protocol.KEY_FORMAT, value);
		r.put(Protocol.KEY_SETTINGS, settings);
		
		r.put(Protocol.KEY_DATABASE_KEY, new Integer(key));
        Protocol.queue.addElement(r);
	}	
	
	
	
	////////////////////////////////////////////////////////
	//////////////////////// OTHER /////////////////////////
	////////////////////////////////////////////////////////
	
	public final void onError(String code, String strCode) {
    	isNewLogin = false;
    	Protocol.errorCallback.showError(403, null);
    }
	
	/**
	 * Returns the return code of a request, reports error 403 if it is 0
	 * @param r the returned request
	 * @return the request's return code
	 */
	public final int getReturnCode(Request r){
        if(r.returnCode!=0) return r.returnCode;
        Protocol.errorCallback.showError(403, new String[0]);
        return 0;
    }
	public final void onFailure(String code, String strCode) {
    	Protocol.errorCallback.showError(403, new String[0]);
    }
	
}
