/*
 * Collects game analytics events, packs them into size-limited JSON messages, keeps them in the
 * device record store and uploads them through a MessageSender, driven by a polled state machine.
 * trackEvent builds an event's JSON from the definitions loaded out of the bundled XML and puts it
 * on a synchronized queue. update, called repeatedly with the elapsed time, drains that queue into
 * the normal, priority or batch-count collections and steps the upload states. Each upload round
 * first asks the server for the last package id it received, drops normal messages up to that id,
 * then sends the head message, with priority messages ahead of normal ones. onResponse takes each
 * reply and moves the state on, and saveToStore and loadFromStore round-trip all pending data
 * through alternating record stores, which onExit uses to keep unsent events.
 */
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * queue is the only collection trackEvent writes, and it does so under this object's lock;
 * drainQueue empties it under the same lock into the vectors the rest of the class works on.
 */
public final class EventTracker {

  //states
  private final static int STATE_IDLE = 0x00;
  /**
   * IDLE waits for the countdown, REQUEST_PACKAGE_ID sends the id query, GETTING_PACKAGE_ID polls
   * for its answer, SEND_EVENT sends the head message and SENDING_EVENTS polls for that answer;
   * onResponse moves the two polling states on.
   */
  private final static int STATE_REQUEST_PACKAGE_ID = 0x01;
  private final static int STATE_GETTING_PACKAGE_ID = 0x02;
  private final static int STATE_SEND_EVENT = 0x03;
  private final static int STATE_SENDING_EVENTS = 0x04;

  //send message
  private MessageSender sender;
  /**
   * Supplies the events API address; it is set to null once read, after which serverConfigLoaded
   * keeps it from being used.
   */
  private ServerConfig configLoader;

  /**
   * Set to the most recently constructed tracker and handed to the sender.
   */
  private static EventTracker instance = null;

  /**
   * Upper bound, in characters, on a message payload built by the enqueue methods.
   */
  private static final int MAX_MESSAGE_LIMIT = 5000;
  /**
   * When more normal messages than this sit in memory, the idle state writes them all out and
   * reloads at most 49 of them.
   */
  private static final int MAX_MESSAGE_NUMBER = 100;
  
  private MIDlet midlet;
  private int state = STATE_IDLE;
  /**
   * Highest package id the server reported as received; -1 until a reply or the store supplies
   * one.
   */
  private int lastPackageId = -1;
  /**
   * New normal messages take packageCounter + 1 once it is known; while it is -1 they keep id -1
   * and deleteMessagesOlderThan numbers them after the server answers.
   */
  private int packageCounter = -1;// must be -1! (because 0 is also a valid package id)
  /**
   * Consecutive failed requests; the third failure ends the round and saves to the store.
   */
  private int failureCount = 0;

  private Vector messages; //truth about the messages and their state
  /**
   * Messages from EVT_PRIORITY events; they are sent before any normal message and all carry
   * package id 0.
   */
  private Vector priorityMessages;

  /**
   * Hand-off between trackEvent and drainQueue; accessed under this object's lock, apart from the
   * size check at the top of drainQueue.
   */
  private MessageQueue queue = new MessageQueue();
  /**
   * Event definition nodes from the XML, keyed by the string value of each attribute whose name
   * starts with "id".
   */
  private Hashtable eventDefinitions; 
  
  /**
   * Occurrence counts of batchable events, keyed by the full event JSON with its placeholders
   * still in it, so identical events with identical parameters share one int[1] counter.
   */
  private Hashtable batchedCounts;
  
  /**
   * True only until the first loadFromStore finishes its batch step: that load sends stored batch
   * counts as they are and clears them.
   */
  private boolean pendingBatchFlush;

  /**
   * Milliseconds until the idle state next tries to send; a negative value makes the next update
   * try.
   */
  private long sendCountdown;
  private String gameGroupId;
  private int sendInterval; // in millisecond.
  private String appVersion;
  private String deviceId;
  private String macAddress;
  private String protocolVersion;
  /**
   * Set while the head of priorityMessages is the message in flight, so a success or a 409 removes
   * it from that list rather than from messages.
   */
  private boolean sendingPriority;
  private boolean serverConfigLoaded = false;
  
  /**
   * Number of the first record in the current tracking store that was not loaded into memory;
   * saveToStore copies records from here on without parsing them.
   */
  private int recordIndex;
  /**
   * 1 means tracking_data1 holds the data and tracking_data2 is the next write target; -1 means
   * the reverse.
   */
  private int activeStoreSlot;

  //RMS storage
  final static int STORE_MESSAGE_LIMIT = 50;


  //Constant values
  final static int EVT_PRIORITY = 0x01;

  /**
   * drainQueue routes NORMAL to enqueueNormal, PRIORITY to enqueuePriority and BATCHED to
   * flushBatched.
   */
  private final static int MESSAGE_NORMAL = 0x00;
  private final static int MESSAGE_PRIORITY = 0x01;
  private final static int MESSAGE_BATCHED = 0x02;


  //flags: EVT_PRIORITY marks a priority event.
  final void trackEvent(int eventId, int flags, String p0) {
    // Parameters not passed default to the string "0", so each overload ends in the six-parameter
    // form.
    trackEvent(eventId, flags, p0, "0", "0", "0", "0", "0");
  }

  final void trackEvent(int eventId, int flags, String p0, String p1) {
    trackEvent(eventId, flags, p0, p1, "0", "0", "0", "0");
  }

  final void trackEvent(int eventId, int flags, String p0, String p1, String p2) {
    trackEvent(eventId, flags, p0, p1, p2, "0", "0", "0");
  }

  final void trackEvent(int eventId, int flags, String p0, String p1, String p2, String p3, String p4) {
    trackEvent(eventId, flags, p0, p1, p2, p3, p4, "0");
  }

  /**
   * The event id must name a node in eventDefinitions; unknown ids are printed and dropped. The
   * n-th child of that node names the n-th parameter through its own first child, so p0 to p5 map
   * by position. The ts and token fields hold placeholders that the enqueue methods fill in when
   * the event leaves the queue.
   */
  final void trackEvent(int eventId, int flags, String p0, String p1, String p2, String p3, String p4, String p5) {

    String eid = "" + eventId;

    // Exact comparison: a flags value with any other bit set besides EVT_PRIORITY is treated as
    // normal.
    boolean priority = flags == EVT_PRIORITY;

    EventNode node = (EventNode) eventDefinitions.get(eid);
    if (node == null) {
      System.out.println("[GLOT] event DOES NOT EXIST \t" + eventId);
      return;
    }

    int numchildren, i;
    EventNode paramEventNode;

    numchildren = node.children.size();

    try {
      JsonObject headerNode = new JsonObject();

      headerNode.putInt("type", eventId);
      headerNode.put("ts", "INSERT_TS_HERE");
      headerNode.put("token", "INSERT_TOKEN_HERE");

      JsonObject dataNode = new JsonObject();
      dataNode.put("ver", appVersion);

      String[] params = new String[] {p0, p1, p2, p3, p4, p5};

      // At most six parameter children can be filled, one per p0 to p5; a seventh would index past
      // params and be caught below, dropping the event.
      if (numchildren != 0) {
        for (i = 0; i < numchildren; i++) {
          paramEventNode = ((EventNode) ((EventNode) node.children.elementAt(i)).children.firstElement());
          if (paramEventNode != null) {
            dataNode.put(paramEventNode.name, params[i]);
          }
        }
      } else {
        TrackerUtil.log("[GLOT] Event  has no Parameters \t" + eventId);
      }

      QueuedMessage msg;
      msg = new QueuedMessage();

      // If event is priority, it should be high priority message.
      if (priority) {
        msg.type = MESSAGE_PRIORITY;
      } else {
        msg.type = MESSAGE_NORMAL;
      }

      //If event is batchable, add "count" attribute.
      String batchable = node.getAttribute("batchable");

      if (batchable.compareTo("true") == 0) {
        dataNode.put("count", "_SIZE_");
        msg.type = MESSAGE_BATCHED;
      }

      headerNode.put("data", dataNode);

      msg.eventId = eventId;
      // The payload still contains the ts and token placeholders, which is what makes it a stable
      // key for batchedCounts.
      msg.payload = headerNode.toString();
      synchronized (this) {
        queue.add(msg);
      }

    } catch (Exception ie) {
      // Any failure while building, such as a missing parameter node, drops only this event.
      ie.printStackTrace();
    }
  }

  private static boolean isEnabled() {
    return true;
  }

  /**
   * Reads application descriptor properties first, then a list of platform system properties, and
   * falls back to a fixed string. When the MAC system property is set, a fixed string is returned
   * instead of a device-specific id.
   */
  private String readDeviceId() {
    String id = midlet.getAppProperty("DeviceID");
    if (id != null) {
      return id;
    }
    id = midlet.getAppProperty("IMEI");
    if (id != null) {
      return id;
    }
    id = System.getProperty("MAC");
    if (id != null) {
      return "GLEmulator";
    }
    id = System.getProperty("phone.imei");
    if (id != null) {
      return id;
    }
    id = System.getProperty("com.nokia.imei");
    if (id != null) {
      return id;
    }
    id = System.getProperty("com.nokia.mid.imei");
    if (id != null) {
      return id;
    }
    id = System.getProperty("com.sonyericsson.imei");
    if (id != null) {
      return id;
    }
    id = System.getProperty("IMEI");
    if (id != null) {
      return id;
    }
    id = System.getProperty("com.motorola.IMEI");
    if (id != null) {
      return id;
    }
    id = System.getProperty("com.siemens.IMEI");
    if (id != null) {
      return id;
    }
    id = System.getProperty("com.lge.imei");
    if (id != null) {
      return id;
    }
    return "GLOT_JAVA_DEMO_APP";
  }

  /**
   * The system property wins; the descriptor value is used only when it differs from the literal
   * compared below, otherwise the result is null.
   */
  private String readMacAddress() {
    String macAddress = System.getProperty("MAC");
    if (macAddress != null) {
      return macAddress;
    }
    macAddress = midlet.getAppProperty("MAC");
    if (macAddress != null) {
      if (macAddress.compareTo("00:00:00:00:00:00") == 0) {
        return null;
      }

      return macAddress;
    }
    return null;
  }

  private static String passThrough(String str) {
    return str;
  }


  /**
   * JSON fragments spliced into every request envelope, each ending in a comma so the next key can
   * follow; macField stays empty when no usable MAC was found.
   */
  String macField = "";
  String udidField = "";
  
  /**
     * Game Tracking Service Constructor
     */
  public EventTracker(MIDlet midlet, String appVer, String ggid) {
    // Order matters: the lists, eventDefinitions and batchedCounts must exist before
    // loadEventDefinitions and loadFromStore run, because loading can enqueue stored batch counts
    // through enqueueNormal.
    this.midlet = midlet;

    this.messages = new Vector();

    this.priorityMessages = new Vector();
    
    this.pendingBatchFlush = true;
    this.gameGroupId = ggid;
    this.serverConfigLoaded = false;
    this.configLoader  = new ServerConfig(this.gameGroupId, appVer);

    this.protocolVersion = "1";
    this.deviceId = readDeviceId();
    this.macAddress = readMacAddress();

    
    if (this.protocolVersion.compareTo("1") != 0) {
      this.macAddress = passThrough(this.macAddress);
      this.deviceId = passThrough(this.deviceId);
    }


    // The MAC goes into requests only when it is non-null and equals none of the three literals
    // checked here.
    if (this.macAddress != null &&
        (this.macAddress.compareTo("00:00:00:00:00:00") != 0) &&
        (this.macAddress.compareTo("") != 0) &&
        (this.macAddress.compareTo("AA:AA:AA:AA:AA:AA") != 0)) {
      macField = "\"mac\":\"" + this.macAddress + "\",";
    }
    udidField = "\"udid\":\"" + this.deviceId + "\",";

    this.appVersion = appVer;
    // Sends every 300000 ms (5 minutes) after the first attempt, which comes once 3000 ms of
    // update deltas have passed.
    this.sendInterval = 5 * 60 * 1000;
    this.sendCountdown = 3 * 1000L;

    instance = this;
    this.state = STATE_IDLE;
    eventDefinitions = new Hashtable();

    batchedCounts = new Hashtable();
    
    this.loadEventDefinitions();
    this.loadFromStore();

    this.sendingPriority = false;
    this.sender = new MessageSender();
    // The sender reports back to this tracker; it is created last, after the stored messages are
    // loaded.
    this.sender.tracker = instance;
  }

  /**
   * The unsynchronized size check only skips taking the lock when the queue looks empty; an event
   * added just after it waits for the next update.
   */
  private void drainQueue() {
    if (queue.size() > 0) {
      synchronized (this) {
        while (queue.size() > 0) {
          QueuedMessage msg = null;
          msg = (QueuedMessage) queue.poll();

          switch (msg.type) {
            case MESSAGE_NORMAL:
              enqueueNormal(msg.payload);
              break;
            case MESSAGE_PRIORITY:
              enqueuePriority(msg.payload);
              break;
            case MESSAGE_BATCHED:
              flushBatched(msg);
              break;
          }
        }
      }
    }
  }

  /**
   * Counts one more occurrence of a batchable event and, when the count reaches the event's
   * batch_size attribute, releases it as one normal event. Example: batch_size "10" means calls 1
   * to 9 only raise the counter, and the 10th removes the entry and enqueues the JSON with count
   * 10. A missing or non-numeric batch_size parses to 0, so each occurrence is released at once.
   */
  private boolean flushBatched(QueuedMessage msg) {
    // Check event's attribute for batch_size
    EventNode node = (EventNode) eventDefinitions.get(msg.eventId + "");
    String batch_size_str = node.getAttribute("batch_size");
    int batch_size = parseIntOrZero(batch_size_str);

    //Create batching event.
    {
      // Repeats of the same event with the same parameters land on the same counter, because the
      // key still has its timestamp placeholders.
      int[] count = (int[]) batchedCounts.get(msg.payload);
      if (count == null) {
        batchedCounts.put(msg.payload, new int[] {1});
      } else {
        count[0]++;
      }
    }

    int[] count = (int[]) batchedCounts.get(msg.payload);
    // Check batched event count.
    int batch_count = count[0];

    // If count of event is exceed batch_size push to messages.
    if (batch_count >= batch_size) {
      batchedCounts.remove(msg.payload);

      TrackerUtil.log("Push batched event to message queue !!!!!");

      // The count written is batch_size, which equals the number of occurrences, since the counter
      // starts at 1 and is released on reaching it.
      msg.payload = replaceAll(msg.payload, "_SIZE_", batch_size_str);

      enqueueNormal(msg.payload);
    }

    return true;
  }


  /**
   * Advances the tracker by delta milliseconds and runs one step of the state machine; the idle
   * step also drains the event queue and may spill messages to the store.
   */
  final void update(int delta) {

    // While the server config is not loaded yet, try to load it on this update.
    if(serverConfigLoaded == false && configLoader.hasEtsApi() == true){
        sendCountdown = -1;
        
    }
    
    switch (state) {
    case STATE_IDLE: {
        sendCountdown -= delta;

        drainQueue();

      // Keeps memory bounded: saveToStore writes everything and reloads at most 49 normal
      // messages.
      if (messages.size() > MAX_MESSAGE_NUMBER) {
        saveToStore();
      }
      if (sendCountdown < 0) {
        // if event tracking is disabled:
        if (!isEnabled()) {
          saveToStore();
          sendCountdown = sendInterval;
          return;
        }
        
        
          //Fetch the server config JSON once
        if(serverConfigLoaded == false){
            // getEtsApi returning "0" means no address yet; the next try waits a full interval.
            String sconfig = "";
            
            sconfig = configLoader.getEtsApi();
            
            //No server config yet: wait for #sendInterval time before trying again.
          if(sconfig.compareTo("0") == 0 ){
              sendCountdown = sendInterval;
              return;
          }else{
              //Config details are loaded.
              serverConfigLoaded = true;
              
              //The configuration loader object is no longer needed.
              configLoader = null;
              sender.etsApi = sconfig;
              TrackerUtil.log("Server config loaded: " + sconfig);
              // Leaves this update without sending; sendCountdown is still negative, so the next
              // update goes on to the send check.
              break;
          }
        }
        // Priority messages skip the package id round and go straight to sending; normal ones
        // first ask the server what it already has.
        if (priorityMessages.size() > 0 || messages.size() > 0) {
          // Send the events
          state = STATE_REQUEST_PACKAGE_ID;

          // If there are priority messages enqueued, handle priority messages.
          if (priorityMessages.size() > 0) {
            state = STATE_SEND_EVENT;
          }

        }

        // The interval restarts whether or not anything was started.
        sendCountdown = sendInterval;
        return;
      } else {
        break;
      }
    }
    case STATE_REQUEST_PACKAGE_ID: {
      // If there is no event, go back to idle.
      if (priorityMessages.size() > 0 || messages.size() > 0) {
        // The GETTING and SENDING states then call sender.poll on each update until onResponse
        // changes the state.
        requestLastPackageId();
        state = STATE_GETTING_PACKAGE_ID;
      } else {
        // Nothing left: write out and reload, which also brings in records the last load left in
        // the store.
        saveToStore();
        this.state = STATE_IDLE;
      }
      break;
    }
    case STATE_GETTING_PACKAGE_ID: {
      sender.poll();
      break;
    }
    case STATE_SEND_EVENT: {
        // Runs once per message; the state change keeps it from being sent again while the reply
        // is awaited.
        sendNext();
      state = STATE_SENDING_EVENTS;
      break;
    }
    case STATE_SENDING_EVENTS: {
      sender.poll();
    }
    }
  }

  /**
   * Reads /eventParameters.xml from the application jar and registers every node carrying an id
   * attribute. Any failure is only logged and may leave eventDefinitions empty or partly filled,
   * in which case trackEvent drops the affected events.
   */
  private void loadEventDefinitions() {
    try {
      InputStreamReader isr = new InputStreamReader(this.getClass().getResourceAsStream("/eventParameters.xml"));
      XmlReader xr = new XmlReader();
      xr.read(isr);
      XmlParser parser = new XmlParser();
      EventNode rootNode = parser.parse(xr, true);
      isr.close();

      registerEvents(rootNode, 0);
    } catch (Exception e) {
      TrackerUtil.log(e.toString());
    }
  }

  /**
   * Walks the tree depth-first; every attribute whose name begins with "id" registers the node
   * under that attribute's value, so one node can be registered under several keys and a later
   * node with the same value replaces an earlier one.
   */
  private void registerEvents(EventNode node, int depth) {
    String[] attributes = node.attributeNames();
    for (int i = 0; i < attributes.length; i++) {
      String attribute = attributes[i];
      boolean isAttributeName = attribute != null;
      boolean startsWithId = attribute.indexOf("id") == 0;
      if (isAttributeName & startsWithId) {
        String id = node.getAttribute(attribute);
        eventDefinitions.put(id, node);
      }
    }

    for (int i = 0; i < node.children.size(); i++) {
      registerEvents((EventNode) node.children.elementAt(i), depth + 1);
    }

  }


  /**
   * Stamps the event with the current time and puts it into the first unsent normal message with
   * room, or starts a new one. Example: at 1234567890123 ms the ts becomes "1234567890" and the
   * token "1234567890.123"; the millisecond part is not zero-padded, so 1234567890045 gives
   * "1234567890.45". Always returns true.
   */
  private boolean enqueueNormal(String payload) {
    String json = payload;

    long timestamp = System.currentTimeMillis();
    String stimestamp = "" + (timestamp / 1000);
    String token = "" + stimestamp + "." + timestamp % 1000;

    //add the game specific gtoken to json
    json = replaceAll(json, "INSERT_TOKEN_HERE", token);
    json = replaceAll(json, "INSERT_TS_HERE", stimestamp);

    // Room is checked against the current payload length; the comma added on append can make the
    // result one character longer than the check. Example: a 4900-character message accepts events
    // of up to 99 characters, reaching 5000.
    int jlength = json.length();

    PendingMessage msg = new PendingMessage();
    
    int needNewMessage = 1;
    for (Enumeration msgEnum = messages.elements(); msgEnum.hasMoreElements(); ) {
      msg = (PendingMessage) msgEnum.nextElement();

      // An event is appended to the first unsent message with room. Room means the combined length
      // stays under MAX_MESSAGE_LIMIT characters and the message holds fewer than 99 events.
      if (MAX_MESSAGE_LIMIT - msg.length > jlength && msg.eventCount < 99 && msg.sent == false) {
        needNewMessage = 0;
        break;
      }
    }

    if (needNewMessage == 0) {
      msg.eventCount++;
      // Events are numbered from 0 within a message. After the increment, eventCount - 1 is the
      // index of this event.
      String event_number = "" + (msg.eventCount - 1);

      // replaceAll already replaces every occurrence and the number inserted cannot recreate the
      // key, so the loop body runs at most once.
      while (json.indexOf("INSERT_EVENT_NR") != -1) {
        json = replaceAll(json, "INSERT_EVENT_NR", event_number);
      }

      //add event to payload
      msg.payload += "," + json;
      msg.length = msg.payload.length();

      TrackerUtil.log("APPEND NEW EVENT TO OLD MESSAGE:+\t " + msg);
    } else {
      msg = new PendingMessage();
      msg.sent = false;
      msg.stored = false;
      msg.eventCount = 1;

      // package id is -1. This means, that we need a package id from server
      if (packageCounter != -1) { // package counter is not -1
        packageCounter++; // increase the package counter
      } // else: package counter is -1 -> we need a package id from the server and therefore don't increase it
      // While packageCounter is -1 the new message keeps id -1 until deleteMessagesOlderThan
      // assigns one.
      msg.packageId = packageCounter; 

      String event_number = "0";
      while (json.indexOf("INSERT_EVENT_NR") != -1) {
        json = replaceAll(json, "INSERT_EVENT_NR", event_number);
      }

      msg.payload += json;
      msg.length = msg.payload.length();

      //add the new message to the queue
      messages.addElement(msg);
      
      TrackerUtil.log("CREATE NEW MESSAGE:+\t " + msg);
    }

    return true;
  }

  /**
   * Same stamping and packing as enqueueNormal, applied to priorityMessages. New priority messages
   * carry package id 0 and are never renumbered, because deleteMessagesOlderThan scans only normal
   * messages.
   */
  private boolean enqueuePriority(String payload) {
    String json = payload;

    long timestamp = System.currentTimeMillis();
    String stimestamp = "" + (timestamp / 1000);
    String token = "" + stimestamp + "." + timestamp % 1000;

    //add the game specific gtoken to json
    json = replaceAll(json, "INSERT_TOKEN_HERE", token);
    json = replaceAll(json, "INSERT_TS_HERE", stimestamp);

    int jlength = json.length();

    PendingMessage msg = new PendingMessage();

    int needNewMessage = 1;
    for (Enumeration msgEnum = priorityMessages.elements(); msgEnum.hasMoreElements(); ) {
      msg = (PendingMessage) msgEnum.nextElement();

      if (MAX_MESSAGE_LIMIT - msg.length > jlength && msg.eventCount < 99 && msg.sent == false) {
        needNewMessage = 0;
        break;
      }
    }

    if (needNewMessage == 0) {
      //append event to message
      msg.eventCount++;
      String event_number = "" + (msg.eventCount - 1);

      while (json.indexOf("INSERT_EVENT_NR") != -1) {
        json = replaceAll(json, "INSERT_EVENT_NR", event_number);
      }
      //update the message
      msg.payload += "," + json;
      msg.length = msg.payload.length();

      TrackerUtil.log("APPEND PRIORITY EVENT TO OLD MESSAGE:+\t " + msg);
    } else {
      msg = new PendingMessage();
      msg.sent = false;
      msg.stored = false;
      msg.eventCount = 1;
      msg.packageId = 0;
      String event_number = "0";
      while (json.indexOf("INSERT_EVENT_NR") != -1) {
        json = replaceAll(json, "INSERT_EVENT_NR", event_number);
      }

      msg.payload = msg.payload + json;
      msg.length = msg.payload.length();

      priorityMessages.addElement(msg);
      TrackerUtil.log("CREATE NEW PRIORITY MESSAGE:+\t " + msg);
      sendCountdown = -1; // send priority message as soon as possible -> next update call
    }

    return true;
  }

  /**
   * Sends the head of priorityMessages if any, otherwise the head of messages; it is reached only
   * after a check that one of the two is non-empty, as firstElement throws on an empty Vector.
   * Marking the head sent makes later events start a new message instead of changing the one in
   * flight. The envelope carries package id, group id, device id, a seconds timestamp, the
   * optional MAC and the protocol version, followed by the message's events.
   */
  private void sendNext() {

    String json = "";
    long timestamp = System.currentTimeMillis();
    long stimestamp = timestamp / 1000;
    String jsonsend = "";
    if (priorityMessages.size() > 0) {
      sendingPriority = true;
      json = ((PendingMessage) priorityMessages.firstElement()).payload;
      ((PendingMessage) priorityMessages.firstElement()).sent = true;
      jsonsend =
        "{\"pkg_id\":\"" + ((PendingMessage) priorityMessages.firstElement()).packageId + "\"," +
          "\"ggid\":\"" + gameGroupId + "\"," + udidField + "\"ts\":\"" + stimestamp + "\"," +
          macField + "\"proto_ver\":\"" + protocolVersion + "\"," +
          "\"events\":[";
      TrackerUtil.log("SEND PRIORITY MESSAGE !");
    } else {
      json = ((PendingMessage) messages.firstElement()).payload;
      ((PendingMessage) messages.firstElement()).sent = true;
      jsonsend =
        "{\"pkg_id\":\"" + ((PendingMessage) messages.firstElement()).packageId + "\"," +
          "\"ggid\":\"" + gameGroupId + "\"," + udidField +
          "\"ts\":\"" + stimestamp + "\"," + macField +
          "\"proto_ver\":\"" + protocolVersion + "\"," +
          "\"events\":[";
      TrackerUtil.log("SEND NORMAL MESSAGE !");
    }

    json += "]}";

    sender.send(false, jsonsend + json);
  }

  /**
   * Asks the server for the last package id it stored for this device and group; the reply reaches
   * onResponse while in STATE_GETTING_PACKAGE_ID. The first argument to send is true here and
   * false for event messages.
   */
  private void requestLastPackageId() {
    TrackerUtil.log("REQUEST LAST SENT PACKAGE ID !");
    String json =
      "{" + udidField +
        "\"ggid\":\"" + gameGroupId + "\"," + macField +
        "\"proto_ver\":\"" + protocolVersion + "\"}";

    sender.send(true, json);
  }


  /**
   * A countdown longer than the new interval is cut to it, so a shorter interval takes effect at
   * once. Example: countdown 200000 and interval 60000 leave the countdown at 60000.
   */
  final void setSendInterval(int interval) {
    sendInterval = interval;

    if (sendCountdown > sendInterval) {
      sendCountdown = sendInterval;
    }
  }

  // Delete messages whose id are less than or equal to lastPackageId
  private void deleteMessagesOlderThan(int lastPackageId) {
    // Besides removing acknowledged messages, gives each message still at id -1 the next counter
    // value. Example: with packageCounter already raised to 7 and lastPackageId 7, messages
    // numbered 0 to 7 go and two unnumbered ones become 8 and 9.
    TrackerUtil.log("DELETE MESSAGE OLDER THAN " + lastPackageId);

    if (messages.size() == 0) {
      return;
    }

    PendingMessage msg;

    Enumeration msgEnum = messages.elements();
    while (msgEnum.hasMoreElements()) {
      msg = (PendingMessage) msgEnum.nextElement();

      if (msg.packageId <= lastPackageId && msg.packageId > -1) {
        // this message has already been received by the event server
          messages.removeElement(msg);
          // Removing from the Vector disturbs the enumeration, so the walk restarts from the head;
          // messages seen again pass the tests unchanged, because kept ones are above
          // lastPackageId and renumbered ones no longer hold -1.
          msgEnum = messages.elements();
        continue;
      }

      // This is a new message without a package id yet - assign the next one
      if (msg.packageId == -1) {
        packageCounter++;
        msg.packageId = packageCounter;
      }

    }
  }

  // Handle error code from the event server.
  private void handleErrorCode(int errorCode) {
    // Only 409 changes state: it drops the message in flight from whichever list it came from. The
    // other listed codes are only logged.
    switch (errorCode) {
    case 409:
    {
      // if this was a priority message, delete it
      if (sendingPriority) {
        PendingMessage first = (PendingMessage) priorityMessages.firstElement();
        priorityMessages.removeElement(first);
        sendingPriority = false;
      } else {
        PendingMessage first = (PendingMessage) messages.firstElement();
        messages.removeElement(first);
      }
      return;
    }
    case 410: {
                logMessage("\n [GLOT]  410 Invalid request format. Check GLXPlayer for urlencoded/json format selection \n");
                break;
              }
    case 411: {
                logMessage("\n [GLOT]  411 \u2013 Save failed \u2013 Game is not registered for tracking  \n");
                break;
              }
    case 415: {
                logMessage("\n [GLOT]  415 \u2013 Save failed \u2013 Game is not registered for tracking  \n");
                break;
              }

    case 416: {

                logMessage("\n [GLOT]  416 \u2013 Save failed \u2013 Mac address is invalid \n");
                break;
              }

    default:
      break;
    }
  }

  private static void logMessage(String message) {
    TrackerUtil.log(message);
  }

  /**
   * Receives the reply to the request started in the current state, with noerror reporting
   * success; in any state other than the two waiting states the reply is ignored.
   */
  final void onResponse(String response, boolean noerror) {
    switch (state) {
    case STATE_GETTING_PACKAGE_ID: {
        if (noerror) {
          // The package id follows the first '|' in the reply, so "ok|7" gives 7. A reply without
          // '|' leaves lastPackageId and the lists unchanged; an unparsable tail is printed and
          // the previous lastPackageId is used.
          int separatorPos = response.indexOf('|');
          if (separatorPos != -1) {
            String responseTail = response.substring(separatorPos + 1);

            {
              try {
                lastPackageId = Integer.parseInt(responseTail);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            // packageCounter never moves backwards, so locally numbered messages above the
            // server's id keep rising ids.
            if (packageCounter < lastPackageId) packageCounter = lastPackageId;
            deleteMessagesOlderThan(lastPackageId);
          }

          // Only normal messages are checked here, since this step serves the package id round.
          if (messages.size() == 0) { // there are no messages left to send
            TrackerUtil.log("NO MORE MESSAGE. TRY TO GET MORE MESSAGE FROM RMS !");

            // try to get more messages out of the record store
            saveToStore();
            state = STATE_IDLE;
          } else { // there are still messages left to send again 
            state = STATE_SEND_EVENT;
            TrackerUtil.log("STILL REMAINING MESSAGE TO BE SENT. SEND MORE MESSAGE AGAIN");
          }
    } else {
      failureCount++;
      if (failureCount < 3) { // try it again 3 times
        state = STATE_REQUEST_PACKAGE_ID;
      } else { // if it fails 3 times, save the messages and try it later again
        failureCount = 0;
        TrackerUtil.log("REQUEST PACKAGE ID FAILD. SAVE MESSAGES TO RMS !");

        saveToStore();
        state = STATE_IDLE;
      }
    }
    }
  break; case STATE_SENDING_EVENTS: {
    
    // A successful normal send leaves the message in the list; it is removed in the next package
    // id round once the server reports its id. A successful priority send is removed at once,
    // since priority messages are never matched by id.
    if (noerror) {

      if (sendingPriority) {
        PendingMessage first = (PendingMessage) priorityMessages.firstElement();
        priorityMessages.removeElement(first);
        sendingPriority = false;
      }
      failureCount = 0;
      state = STATE_REQUEST_PACKAGE_ID; // everything ok, request next package id
    } else {
      failureCount++;
      if (failureCount < 3) { // try it again 3 times
        state = STATE_REQUEST_PACKAGE_ID;
      } else { // if it fails 3 times, save the messages and try it later again
        failureCount = 0;
        TrackerUtil.log("SEND MESSAGE FAILD. SAVE MESSAGES TO RMS !");
        // The reply text is read as a numeric code; a non-numeric reply becomes 0 and matches no
        // case.
        int errorCode = parseIntOrZero(response);
        handleErrorCode(errorCode);
        saveToStore();
        state = STATE_IDLE;
      }
      if (sendingPriority) {
        sendingPriority = false;
      }
    }
    }
  }
  }


  /**
   * Replaces both in-memory lists and the batch counters with what the record stores hold,
   * returning the number of bytes read from the tracking store. tracking_data2 is used when it
   * exists, otherwise tracking_data1; with neither, both package ids reset to -1 and the method
   * returns before reading the priority and batch stores.
   */
  private int loadFromStore() {
    int length = 0;
    recordIndex = 0;
    
    messages.removeAllElements();
    priorityMessages.removeAllElements();

    
    //read the records
    RecordStore rs;
    
    rs = openStore("tracking_data2", false);
    if (rs == null) {
      activeStoreSlot = 1;

      rs = openStore("tracking_data1", false);
    } else {
      activeStoreSlot = -1;
    }
    if (rs == null) { // there is no record store yet, so we create one later
      activeStoreSlot = 1;
      this.lastPackageId = -1;
      this.packageCounter = -1;
      return 0;// there is no record store yet, so we create one later
    }

    try {
      byte[] buffer = new byte[1];
      int index = 0;

      // The buffer is grown to the record's size because getRecord copies the whole record into
      // it.
      if (rs.getRecordSize(1) > buffer.length) {
        buffer = new byte[rs.getRecordSize(1)];
      }
      rs.getRecord(1, buffer, 0);
      // Record 1 holds lastPackageId then packageCounter, four bytes each.
      this.lastPackageId = TrackerUtil.readInt(buffer, 0);

      this.packageCounter = TrackerUtil.readInt(buffer, 4);

      length += buffer.length;
      PendingMessage msg;

      recordIndex = 2; // 1st record is always the packageID and packageCounter
      // Loads records 2 to STORE_MESSAGE_LIMIT, so at most 49 messages; recordIndex ends at the
      // first record left unread. Example: a store of 60 records loads 2 to 50 and leaves
      // recordIndex at 51.
      for (int i = 2;
           i <= rs.getNumRecords() & i <= STORE_MESSAGE_LIMIT; // only load a limited number of messages from rms
           i++) {
        msg = new PendingMessage();
        // Loaded messages are flagged stored, which saveToStore relies on to write them ahead of
        // the unread records.
        msg.stored = true;

        buffer = new byte[1];
        if (rs.getRecordSize(i) > buffer.length) {
          buffer = new byte[rs.getRecordSize(i)];
        }
        rs.getRecord(i, buffer, 0);

        index = 0;
        // Message record layout: package id at 0, sent flag at 4, eventCount at 5, length at 9,
        // payload from 13.
        msg.packageId = TrackerUtil.readInt(buffer, index);
        msg.sent = buffer[4] == 1;
        msg.eventCount = TrackerUtil.readInt(buffer, 5);
        msg.length = TrackerUtil.readInt(buffer, 9);
        msg.payload = TrackerUtil.readStringFrom(buffer, 13);

        messages.addElement(msg);

        length += buffer.length;
        recordIndex = i + 1;
      }

    } catch (Exception e) {
    }

    // Read errors above are ignored; messages read before a failure stay in the list.
    closeStore(rs);

    //read priority
    rs = openStore("prio_tracking_data", false);

    if (rs != null) {
      try {
        int offset = 0;
        byte[] data = null;

        // Record 1 of the priority store holds the whole list: a four-byte count followed by each
        // message's package id, sent flag, event count, length and payload.
        data = rs.getRecord(1);

        System.out.println(new String(data));
        PendingMessage msg;
        int pty_size;

        pty_size = 0;
        pty_size = TrackerUtil.readInt(data, offset);
        offset += 4;

        for (int i = 0; i < pty_size; i++) {
          msg = new PendingMessage();
          msg.stored = true;

          msg.packageId = TrackerUtil.readInt(data, offset);
          offset += 4;

          msg.sent = data[offset++] == 1;

          msg.eventCount = TrackerUtil.readInt(data, offset);
          offset += 4;

          msg.length = TrackerUtil.readInt(data, offset);
          offset += 4;

          // msg.length doubles as the number of payload bytes to read, so it must equal the byte
          // count that was written.
          msg.payload = TrackerUtil.readString(data, offset, msg.length);
          offset += msg.length;

          priorityMessages.addElement(msg);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      closeStore(rs);
    }

    // Counters in memory are discarded; only the stored ones survive a reload.
    batchedCounts.clear();

    try {
      //read batched events
      rs = openStore("batched_tracked_events", false);
      if (rs != null) {
        byte[] batchData = null;
        batchData = rs.getRecord(1);
        int offset = 0;
        // Record 1 layout: a four-byte count, then per entry the payload length, the payload and
        // its four-byte count.
        int bevt_size = TrackerUtil.readInt(batchData, offset);
        offset += 4;

        for (int i = 0; i < bevt_size; i++) {
          int size = 0;

          size = TrackerUtil.readInt(batchData, offset);
          offset += 4;

          String payload = TrackerUtil.readString(batchData, offset, size);
          offset += size;

          size = TrackerUtil.readInt(batchData, offset);
          offset += 4;

          batchedCounts.put(payload, new int[] {size});
        }

        closeStore(rs);
      }

      // Only the first load after construction does this: stored partial batches are sent with
      // their current count rather than the configured batch size. Example: a stored counter of 3
      // turns _SIZE_ into 3.
      if (pendingBatchFlush) {
        Enumeration keys = batchedCounts.keys();
        while (keys.hasMoreElements()) {
          String payload = (String) keys.nextElement();

          int pos = payload.indexOf("SIZE");
          if (pos != -1) {
            // Send the stored batched event with its current count
            int[] count = (int[]) batchedCounts.get(payload);
            String event_count = Integer.toString(count[0]);
            payload = replaceAll(payload, "_SIZE_", event_count);

            enqueueNormal(payload);
          }
        }

        pendingBatchFlush = false;
        batchedCounts.clear();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return length;
  }


  /**
   * Returns null when the store does not exist, silently, and on any other error after logging it;
   * callers treat null as absent.
   */
  private static RecordStore openStore(String name, boolean create) {
    RecordStore rs = null;

    try {
      rs = RecordStore.openRecordStore(name, create);
    } catch (RecordStoreNotFoundException e) {
    } catch (Exception e) {
      TrackerUtil.log(e.getMessage());
    }

    return rs;
  }

  private static void closeStore(RecordStore rs) {
    try {
      rs.closeRecordStore();
    } catch (Exception e) {
      TrackerUtil.log(e.getMessage());
    }
  }

  /**
   * Errors, including a missing store, are only logged.
   */
  private static void deleteStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
      TrackerUtil.log(e.getMessage());
    }
  }

  //writes all messages into the other tracking store, then reloads
  private void saveToStore() {
    // Writes all pending data to fresh stores and then reloads from them. Normal messages go to
    // whichever tracking store is not active, the active one is deleted afterwards, and the final
    // loadFromStore finds the new one by name. Record order is ids, messages loaded from the
    // store, records the load left unread, then messages created since, so the oldest data stays
    // first.
    RecordStore rs, oldRS;

    if (activeStoreSlot == 1) {
      oldRS = openStore("tracking_data1", false);
      rs = openStore("tracking_data2", true);
    } else {
      oldRS = openStore("tracking_data2", false);
      rs = openStore("tracking_data1", true);
    }

    int lastOldRS = 0, firstOldRS = 0; // current number of records in oldRs

    // Without a target store nothing is written and the lists in memory stay as they are.
    if (rs == null) {
      if (oldRS != null) closeStore(oldRS);
      return;
    }

    try {

      if (oldRS != null) {
        lastOldRS = oldRS.getNumRecords();
        // Records from recordIndex onward were never loaded, so they are copied raw rather than
        // from memory.
        firstOldRS = recordIndex;
      }

      byte[] idBuffer = new byte[4];
      TrackerUtil.writeInt(lastPackageId, idBuffer, 0);

      byte[] countBuffer = new byte[4];
      TrackerUtil.writeInt(packageCounter, countBuffer, 0);

      byte[] buffer = new byte[0];
      buffer = TrackerUtil.concat(idBuffer, countBuffer);
      rs.addRecord(buffer, 0, buffer.length);

      // add the messages that were loaded from the store
      int i = 0;
      PendingMessage msg;

      // Stored messages form a prefix of the list, because loadFromStore adds them before anything
      // is enqueued; the loop stops at the first unstored one and leaves i there for the last
      // loop.
      for (; i < messages.size() && (msg = (PendingMessage) messages.elementAt(i)).stored == true; i++) {
        byte[] pid = new byte[4];
        TrackerUtil.writeInt(msg.packageId, pid, 0);

        byte[] sent = new byte[1];
        sent[0] = msg.sent ? (byte) 1 : (byte) 0;

        byte[] par = TrackerUtil.concat(pid, sent);

        byte[] eventCount = new byte[4];
        TrackerUtil.writeInt(msg.eventCount, eventCount, 0);
        par = TrackerUtil.concat(par, eventCount);

        byte[] msgLen = new byte[4];
        TrackerUtil.writeInt(msg.length, msgLen, 0);
        par = TrackerUtil.concat(par, msgLen);

        byte[] sbytes = TrackerUtil.toBytes(msg.payload);
        buffer = TrackerUtil.concat(par, sbytes);

        rs.addRecord(buffer, 0, buffer.length);
      }

      // copy the old records that were not loaded into memory
      if (oldRS != null) {
        try {
          for (int k = firstOldRS; k <= lastOldRS; k++) {
            // buffer only grows here, since a smaller record fits the array already allocated;
            // getRecord's return value gives the real length to copy.
            if (oldRS.getRecordSize(k) > buffer.length) {
              buffer = new byte[oldRS.getRecordSize(k)];
            }
            int size = oldRS.getRecord(k, buffer, 0); // copy complete messages
            rs.addRecord(buffer, 0, size); // save them to rs
          }

        } catch (Exception e) {
          e.printStackTrace();
        }
        closeStore(oldRS);
        oldRS = null;
      }

      // add the new messages
      for (; i < messages.size(); i++) {
        msg = (PendingMessage) messages.elementAt(i);
        byte[] pid = new byte[4];
        TrackerUtil.writeInt(msg.packageId, pid, 0);

        byte[] sent = new byte[1];
        sent[0] = msg.sent ? (byte) 1 : (byte) 0;

        byte[] par = TrackerUtil.concat(pid, sent);

        byte[] eventCount = new byte[4];
        TrackerUtil.writeInt(msg.eventCount, eventCount, 0);
        par = TrackerUtil.concat(par, eventCount);

        byte[] msgLen = new byte[4];
        TrackerUtil.writeInt(msg.length, msgLen, 0);
        par = TrackerUtil.concat(par, msgLen);

        byte[] sbytes = TrackerUtil.toBytes(msg.payload);
        buffer = TrackerUtil.concat(par, sbytes);

        rs.addRecord(buffer, 0, buffer.length);
      }
      closeStore(rs);

      // Deletes the store the data came from; activeStoreSlot stays invalid until the
      // loadFromStore at the end sets it from whichever store now exists.
      deleteStore((activeStoreSlot == 1) ? "tracking_data1" : "tracking_data2");
      activeStoreSlot = -1; // not a valid store


      //save priority
      rs = openStore("prio_tracking_data", true);
      int pty_size = priorityMessages.size();
      byte[] data = new byte[4]; //in number
      TrackerUtil.writeInt(pty_size, data, 0);
      // Record 1 must exist before setRecord can overwrite it, so an empty store first gets the
      // bare count.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      }
      for (int k = 0; k < pty_size; k++) {
        msg = (PendingMessage) priorityMessages.elementAt(k);
        byte[] pid = new byte[4];
        TrackerUtil.writeInt(msg.packageId, pid, 0);

        // data grows per message, starting from the count bytes, so the final array holds the
        // whole list.
        byte[] par = TrackerUtil.concat(data, pid);

        byte[] sent = new byte[1];
        sent[0] = msg.sent ? (byte) 1 : (byte) 0;
        par = TrackerUtil.concat(par, sent);

        byte[] eventCount = new byte[4];
        TrackerUtil.writeInt(msg.eventCount, eventCount, 0);
        par = TrackerUtil.concat(par, eventCount);

        byte[] msgLen = new byte[4];
        TrackerUtil.writeInt(msg.length, msgLen, 0);
        par = TrackerUtil.concat(par, msgLen);

        byte[] sbytes = TrackerUtil.toBytes(msg.payload);
        data = TrackerUtil.concat(par, sbytes);
      }
      // Record 1 of the priority store is rebuilt as a whole: a 4-byte count, then for each
      // message its package id (4), sent flag (1), eventCount (4), length (4) and payload bytes.
      // loadFromStore reads exactly this layout back.
      rs.setRecord(1, data, 0, data.length);
      closeStore(rs);

    } catch (Exception e1) {
      // A failure here skips the rest of this block; the batch counters below are still written
      // and the reload still runs.
      if (oldRS != null) closeStore(oldRS);
      closeStore(rs);
    }

    try {
      // save batched events
      rs = openStore("batched_tracked_events", true);

      int bevt_size;
      // A one-byte placeholder makes record 1 exist so setRecord below can replace it.
      if (rs.getNumRecords() == 0) {
        byte[] placeholder = new byte[1];
        rs.addRecord(placeholder, 0, placeholder.length);
      }

      Enumeration batched_evt_keys = batchedCounts.keys();
      bevt_size = batchedCounts.size();

      byte[] data = new byte[4]; //in number
      TrackerUtil.writeInt(bevt_size, data, 0);

      while (batched_evt_keys.hasMoreElements()) {
        String payload = (String) batched_evt_keys.nextElement();

        int[] count = (int[]) batchedCounts.get(payload);

        byte[] payloadLen = new byte[4];
        TrackerUtil.writeInt(payload.length(), payloadLen, 0);

        byte[] par = TrackerUtil.concat(data, payloadLen);

        byte[] sbytes = TrackerUtil.toBytes(payload);
        data = TrackerUtil.concat(par, sbytes);

        byte[] countBytes = new byte[4];
        TrackerUtil.writeInt(count[0], countBytes, 0);

        data = TrackerUtil.concat(data, countBytes);
      }

      rs.setRecord(1, data, 0, data.length);
      closeStore(rs);

    } catch (Exception e1) {
      closeStore(rs);
    }

    // Reloading resets activeStoreSlot and recordIndex and keeps at most 49 normal messages in
    // memory.
    this.loadFromStore();
  }

  //called when resume/quit
  public final void onExit() {
    // Writes the lists and batch counters; events still in queue, not yet drained by update, are
    // not part of what is written.
    TrackerUtil.log("EXIT THE GAME. SAVE REMAINING MESSAGES TO RMS !");
    saveToStore();
  }

  /**
   * Replaces every non-overlapping occurrence of KEY, scanning left to right, and copies the rest
   * unchanged; text inserted from NEWKEY is never rescanned. KEY must be non-empty, since an empty
   * key would match at the same position forever. Example: ("a_SIZE_b", "_SIZE_", "10") gives
   * "a10b".
   */
  private static String replaceAll(final String STRING, final String KEY, final String NEWKEY) {
    StringBuffer resultBuffer = new StringBuffer();
    int keyIndex = STRING.indexOf(KEY);
    int processIndex = 0;
    int keySize = KEY.length();

    while (keyIndex != -1) {
      resultBuffer.append(STRING.substring(processIndex, keyIndex)).append(NEWKEY);
      processIndex = keyIndex + keySize;
      keyIndex = STRING.indexOf(KEY, processIndex);
    }
    resultBuffer.append(STRING.substring(processIndex, STRING.length()));

    return resultBuffer.toString();
  }

  /**
   * Returns 0 for null or non-numeric input such as "abc" instead of throwing.
   */
  private static int parseIntOrZero(String string) {
    try {
      return Integer.parseInt(string);
    } catch (Exception e) {
      return 0;
    }
  }

}
