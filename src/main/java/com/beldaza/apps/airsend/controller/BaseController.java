package com.beldaza.apps.airsend.controller;

import android.content.ContentValues;

import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.box.MultiButtonRemote;
import com.beldaza.apps.airsend.box.OffOnRemote;
import com.beldaza.apps.airsend.box.ShutterRemote;
import com.beldaza.apps.airsend.tasks.PacketStore;
import com.beldaza.apps.airsend.tools.Task;
import com.beldaza.content.SimpleIPLocator;
import com.beldaza.services.AirSendPlus;
import com.beldaza.storage.IBase;
import com.beldaza.storage.Node;
import com.beldaza.storage.SimpleIPConfig;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * class for manage the APP core.
 */
public abstract class BaseController
{
    /**
     * Names of the storage nodes that hold boxes and AirSend interfaces. Changing them would hide
     * data saved under the old names.
     */
    private static final String defaultBoxName = "Box";
    private static final String defaultDeviceName = "AirSend";
    private final ConcurrentHashMap<String, Box> boxList = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AirSendPlus> aspList = new ConcurrentHashMap<>();
    volatile int aspSyncStatus = 0;
    /**
     * Storage system of the APP.
     */
    protected final IBase baseStorage;
    /**
     * Controller to control task system.
     */
    protected final TaskController tasks;

    private final Node boxs;
    private final Node devices;

    /**
     * Constructor.
     * @param baseStorage Data storage system.
     */
    protected BaseController(IBase baseStorage)
    {
        this.baseStorage = baseStorage;
        this.boxs = new Node(baseStorage,defaultBoxName);
        this.devices = new Node(baseStorage,defaultDeviceName);
        // The task controller gets a reference to this controller before subclass construction
        // finishes.
        this.tasks=new TaskController(this);
    }

    /**
     * Return the object to control (add, delete) task controller.
     * @return  TaskController object.
     */
    public TaskController getTaskController()
    {
        return tasks;
    }

    /**
     * Delete a box object from the APP database. The object is not used in the APP after.
     * @param name Name of the object.
     * @return True if successful.
     */
    public boolean removeBox(String name)
    {
        boolean ret=false;
        if (name!=null)
        {
            Node child=boxs.getChild(name);
            if (child!=null)
            {
                // The child's stored values are cleared before the child is removed. The cached
                // Box is dropped only if removal succeeded.
                child.clearAll();
            }
            ret=boxs.removeChild(name);
            if (ret)
            {
                boxList.remove(name);
            }
        }
        return ret;
    }

    /**
     * Allow to edit a box properties.
     * @param name Original name, if the name is changing new name.
     * @param newName New name.
     * @param params Properties of the object as key/value strings. Can be add or update few keys.
     * @return
     * - 0 = Successful
     * - -1 = New name already exists.
     * - -2 = New name is empty or null.
     * - -3 = New name is not accepted (in forbidden chars?)
     */
    public int editBox(String name, String newName, HashMap<String,String> params)
    {
        int err=0;
        Node child=boxs.getChild(name);
        // Parameters are written before the new name is checked, so they stay saved even when the
        // rename is refused. The iterator empties the caller's map as it goes.
        if (params!=null)
        {
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, String> pair = it.next();
                child.saveString(pair.getKey(),pair.getValue());
                it.remove();
            }
        }
        if (newName!=null)
        {
            // The existence check runs before the empty check, so the error code for a bad new
            // name depends on this order.
            if (boxs.isChildExist(newName))
            {
                err = -1;
            }
            else
            {
                if (newName==null||newName.length()==0)
                {
                    err = -2;
                }
                else
                {
                    Node n = child.rename(newName);
                    if (n==null)
                    {
                        err = -3;
                    }
                    else
                    {
                        boxList.remove(name);
                    }
                }
            }
        }
        return err;
    }

    /**
     * Create a new box object.
     * @param name Name of the object.
     * @param type Type of the object (like {@link OffOnRemote} class.)
     * @param params (Can be null) Properties of the object (key/value both string).
     * @return
     *  - 0 = Successful.
     *  - -1 = Name of the object already used.
     *  - -2 = Name of the object is empty or null.
     *  - -3 = Type of the object is empty or null.
     *  - -4 = Type of the object is not a valid class.
     */
    public int addBox(String name, String type, HashMap<String,String> params)
    {
        int err=0;
        // The duplicate check comes first, so a null or empty name gives -2 only if the storage
        // does not report it as existing.
        if (boxs.isChildExist(name))
        {
            err=-1;
        }
        else
        {
            if (name==null||name.length()==0)
            {
                err=-2;
            }
            else
            {
                if (type==null||type.length()==0)
                {
                    err=-3;
                }
                else
                {
                    try
                    {
                        Class<?> boxClass = Box.class;
                        Class<?> typeClass = Class.forName(type);
                        // Only classes that extend Box are accepted. A class that cannot be found
                        // or loaded is also reported as -4 through the catch.
                        if (boxClass.isAssignableFrom(typeClass))
                        {
                            Node child=boxs.addChild(name);
                            // The stored "type" is the full class name, which getBox and
                            // fromBoxNode later compare against class names.
                            child.saveString("type",type);
                            if (params!=null)
                            {
                                Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
                                while (it.hasNext())
                                {
                                    Map.Entry<String, String> pair = it.next();
                                    child.saveString(pair.getKey(),pair.getValue());
                                    // Entries are removed while being saved, so the caller's map
                                    // is empty on return.
                                    it.remove();
                                }
                            }
                        }
                        else
                        {
                            err=-4;
                        }
                    }
                    catch(Exception e)
                    {
                        err=-4;
                    }
                }
            }
        }
        return err;
    }

    /**
     * Create a new box object.
     * @param name Name of the object.
     * @param type Type of the object (like {@link OffOnRemote} class.)
     * @return
     *  - 0 = Successful.
     *  - -1 = Name of the object already used.
     *  - -2 = Name of the object is empty or null.
     *  - -3 = Type of the object is empty or null.
     *  - -4 = Type of the object is not a valid class.
     */
    public int addBox(String name, String type)
    {
        return addBox(name,type,null);
    }

    private ContentValues fromBoxNode(String name)
    {
        Node nBox=boxs.getChild(name);
        ContentValues o=new ContentValues();
        o.put("name",name);
        String typeName=nBox.getString("type");
        int type=0;
        if (typeName!=null)
        {
            if (typeName.equals(MultiButtonRemote.class.getName()))
            {
                type=4096;
            }
            else if (typeName.equals(OffOnRemote.class.getName()))
            {
                type=4097;
            }
            else if (typeName.equals(ShutterRemote.class.getName()))
            {
                type=4098;
            }
            // Only the three known remote classes get a code from 4096 to 4098. Every other type
            // keeps 0 and gets none of the protocol fields below, so callers only find name, type
            // and device.
            if (type >= 4096 && type <= 4098)
            {
                String protoStr = nBox.getString("protoId");
                if (protoStr != null)
                {
                    try
                    {
                        o.put("pid", Integer.parseInt(protoStr));
                    } catch (Exception e)
                    {
                    }
                }
                String addrStr = nBox.getString("address");
                if (addrStr != null)
                {
                    try
                    {
                        o.put("addr", Long.parseLong(addrStr));
                    } catch (Exception e)
                    {
                    }
                }
                String rcodeStr = nBox.getString("rcode");
                if (rcodeStr != null)
                {
                    // A counter that fails to parse is still stored as 0, while a bad pid, address
                    // or command leaves its key out. So "counter" present means the stored string
                    // exists, not that it was valid.
                    int counter = 0;
                    try
                    {
                        counter = Integer.parseInt(rcodeStr);
                    } catch (Exception e)
                    {
                    }
                    o.put("counter", counter);
                }
                String rcodeTypeStr = nBox.getString("counterType");
                if (rcodeTypeStr != null)
                {
                    int counterType = 0;
                    try
                    {
                        counterType = Integer.parseInt(rcodeTypeStr);
                    } catch (Exception e)
                    {
                    }
                    o.put("counterType", counterType);
                }
                String cmdStr = nBox.getString("command");
                if (cmdStr != null)
                {

                    try
                    {
                        o.put("opt", Integer.parseInt(cmdStr));
                    } catch (Exception e)
                    {
                    }
                }
                String macStr = nBox.getString("mac");
                if (macStr != null)
                {
                    int mac = 0;
                    try
                    {
                        mac = Integer.parseInt(macStr);
                    } catch (Exception e)
                    {
                    }
                    o.put("mac", mac);
                }
                // Only the presence of aspRolling is checked. Any value, even one that does not
                // parse, marks the box as "distant".
                String aspRolling = nBox.getString("aspRolling");
                if (aspRolling != null)
                {
                    o.put("distant", true);
                }
            }
        }
        o.put("type", type);
        o.put("device", nBox.getString("device"));
        return o;
    }

    /**
     * Change properties of a {@link Box} object.
     * @param values Key/value properties (can be object like counter, ...)
     */
    public void setBoxProperties(ContentValues values)
    {
        if (values!=null)
        {
            // The id is the box name's hashCode(), the same value getBox() passes to each Box
            // constructor. The id is found by scanning every name, and the first name whose hash
            // matches wins.
            int uid=values.getAsInteger("id");
            String[] names=getBoxListName();
            int pos=-1;
            if (names!=null)
            {
                for (int i=0;i<names.length;i++)
                {
                    if (names[i].hashCode()==uid)
                    {
                        pos=i;
                        break;
                    }
                }
            }
            if (pos>=0)
            {
                Node node = boxs.getChild(names[pos]);
                if (node != null)
                {
                    // Only the counter and the counter type can be changed here. They are stored
                    // as strings under "rcode" and "counterType", the keys fromBoxNode reads.
                    if (values.containsKey("counter"))
                    {
                        // getAsInteger returns null for a non-integer value, which turns into the
                        // string "null" here.
                        node.saveString("rcode",""+values.getAsInteger("counter"));
                    }
                    if (values.containsKey("counterType"))
                    {
                        node.saveString("counterType",""+values.getAsInteger("counterType"));
                    }
                }
            }
        }
    }

    /**
     * Return properties of a {@link Box} object.
     * @param values Object properties containing at least {@link Box} object Id.
     * @return Properties as ContentValues objects.
     */
    public ContentValues getBoxProperties(ContentValues values)
    {
        ContentValues ret=null;
        // Returns null when values is null or has no "id".
        if (values!=null&&values.containsKey("id"))
        {
            ret=getBoxProperties(values.getAsInteger("id"));
        }
        return ret;
    }

    /**
     * Return properties of a {@link Box} object.
     * @param uid Unique Id of the object.
     * @return Properties as ContentValues objects.
     */
    public ContentValues getBoxProperties(int uid)
    {
        ContentValues ret=null;
        String[] names=getBoxListName();
        int pos=-1;
        if (names!=null)
        {
            for (int i=0;i<names.length;i++)
            {
                if (names[i].hashCode()==uid)
                {
                    pos=i;
                    break;
                }
            }
        }
        if (pos>=0)
        {
            ret=fromBoxNode(names[pos]);
            if (ret!=null)
            {
                // The id is added afterwards because fromBoxNode only knows the name.
                ret.put("id",uid);
            }
        }
        return ret;
    }

    /**
     * Return a {@link Box} object.
     * @param name Name of the Box.
     * @return Box object (or null if unknown).
     */
    public Box getBox(String name)
    {
        Box box = boxList.get(name);
        if (box==null)
        {
            Node nBox = boxs.getChild(name);
            if (nBox != null)
            {
                String type = nBox.getString("type");
                try
                {
                    Class<?> boxClass = Box.class;
                    Class<?> typeClass = Class.forName(type);
                    if (boxClass.isAssignableFrom(typeClass))
                    {
                        Constructor<?> constructor = typeClass.getConstructor(BaseController.class, int.class);
                        // Every Box subclass must offer a public constructor taking
                        // (BaseController, int). Any failure to load or build it is only logged
                        // and returns null, and nothing is cached, so the next call tries again.
                        box = (Box) constructor.newInstance(this, name.hashCode());
                        // Boxes are built once per name and reused. removeBox and a rename in
                        // editBox drop them from the cache.
                        boxList.put(name, box);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return box;
    }

    /**
     * Return array list of {@link Box} objects in the system.
     * @return Array list of {@link Box} objects.
     */
    public Box[] getBoxs()
    {
        Vector<Box> ret=new Vector<Box>();
        String[] list=getBoxListName();
        int size=0;
        if (list!=null)
        {
            size=list.length;
        }
        for (int i=0;i<size;i++)
        {
            // Names whose Box cannot be built are skipped, so the array may be shorter than
            // getBoxListName().
            Box add=getBox(list[i]);
            if (add!=null)
            {
                ret.add(add);
            }
        }
        // Never returns null. An empty store gives an empty array.
        Box[] bList=new Box[ret.size()];
        ret.toArray(bList);
        return bList;
    }

    /**
     * Return the list of Box object name.
     * @return List of Box names, (or null if nothing).
     */
    public String[] getBoxListName()
    {
        return boxs.getChildNames();
    }

    /**
     * Return the list of Box object with its type.
     * @return List of Box names and its type. First "dimension" is each box, second is [0]=name,[1]=type
     */
    public String[][] getBoxList()
    {
        Vector<String[]> list=new Vector<String[]>();
        String[] boxList=boxs.getChildNames();
        if (boxList!=null)
        {
            for (String box:boxList)
            {
                Node child=boxs.getChild(box);
                list.add(new String[]{box,child.getString("type")});
            }
        }
        // Each row is {name, stored class name}. The result is empty, never null, when there are
        // no boxes.
        String[][] bList=new String[list.size()][];
        list.toArray(bList);
        return bList;
    }

    /**
     * Export boxs properties as JSON.
     * @param interfaces Export the iplocator object too if true.
     * @return Properties of boxs as JSON objects.
     */
    public String export(boolean interfaces)
    {
        StringBuilder sb=new StringBuilder();
        sb.append("{");
        String[] ifNames=getDeviceListName();
        // Each "first" flag adds commas only between written entries, so devices that are skipped
        // do not leave stray separators.
        if (interfaces&&ifNames!=null&&ifNames.length>0)
        {
            boolean first=true;
            sb.append("\"interfaces\":[");
            for (int i = 0; i < ifNames.length; i++)
            {
                SimpleIPLocator config=getDevice(ifNames[i]);
                if (config!=null)
                {
                    if (!first)
                    {
                        sb.append(",");
                    }
                    sb.append("{");
                    sb.append("\"name\":" + JSONObject.quote(ifNames[i]));
                    sb.append(",");
                    sb.append("\"localip\":\"" + config.getIp() + "\"");
                    sb.append(",");
                    // The exported interface entry includes the stored password in clear text
                    // alongside its IP.
                    sb.append("\"password\":" + JSONObject.quote(config.getPassword()));
                    sb.append("}");
                    first=false;
                }
            }
            sb.append("]");
        }
        String[] names=getBoxListName();
        // The separator between the two arrays is added only when both the interfaces array and
        // the devices list were opened.
        if (interfaces&&ifNames!=null&&ifNames.length>0&&names!=null&&names.length>0)
        {
            sb.append(",");
        }
        if (names!=null&&names.length>0)
        {
            boolean first=true;
            sb.append("\"devices\":[");
            for (int i=0;i<names.length;i++)
            {
                ContentValues val=fromBoxNode(names[i]);
                int type=val.getAsInteger("type");
                // A box with a counter but no counterType is treated as type 1. Only types 0 and 2
                // are exported, so boxes counted locally (1) or no longer shared (3) are left out.
                int counterType=0;
                if (val.containsKey("counter"))
                {
                    counterType=1;
                }
                if (val.containsKey("counterType"))
                {
                    counterType=val.getAsInteger("counterType");
                }
                // A box whose device name no longer matches a stored interface gives a null config
                // and is skipped.
                SimpleIPLocator config=getDevice(val.getAsString("device"));
                if (config!=null&&type>=4096&&(counterType==0||counterType==2))
                {
                    if (!first)
                    {
                        sb.append(",");
                    }
                    sb.append("{");
                    sb.append("\"name\":" + JSONObject.quote(val.getAsString("name")));
                    sb.append(",");
                    sb.append("\"localip\":\"" + config.getIp() + "\"");
                    sb.append(",");
                    sb.append("\"type\":\""+type+"\"");
                    sb.append(",");
                    if (val.containsKey("opt"))
                    {
                        sb.append("\"opt\":\""+val.getAsInteger("opt")+"\"");
                        sb.append(",");
                    }
                    if (val.containsKey("mac"))
                    {
                        sb.append("\"mac\":\""+val.getAsInteger("mac")+"\"");
                        sb.append(",");
                    }
                    // Boxes with a type of 4096 or more always get "pid" and "addr", even when
                    // these failed to parse. In that case the text written is "null".
                    sb.append("\"pid\":\"" + val.getAsInteger("pid") + "\"");
                    sb.append(",");
                    sb.append("\"addr\":\"" + val.getAsLong("addr") + "\"");
                    sb.append("}");
                    first=false;
                }
            }
            sb.append("]");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Delete an IPLocator object from the system.
     * @param name Name of the object.
     * @return True if successful.
     */
    public boolean removeDevice(String name)
    {
        boolean ret=false;
        if (name!=null)
        {
            Node child=devices.getChild(name);
            if (child!=null)
            {
                child.clearAll();
            }
            ret=devices.removeChild(name);
            if (ret)
            {
                // The cached AirSend+ client and the task interface for this name are released
                // only after storage removal succeeds.
                aspList.remove(name);
                tasks.closeInterface(name);
            }
        }
        return ret;
    }

    /**
     * Create an IPLocator object in the system.
     * @param name Name of the object.
     * @param url URL of the object (base URL, without parameters like "http://192.168.0.1" or "192.168.0.1" or "192.168.0.1/".)
     * @return
     *  - 0 = Successful
     *  - -1 = Name already used.
     *  - -2 = Name is empty or null.
     *  - -3 = URL is not valid.
     */
    public int addDevice(String name, String url)
    {
        int err=0;
        if (devices.isChildExist(name))
        {
            err=-1;
        }
        else
        {
            if (name==null||name.length()==0)
            {
                err=-2;
            }
            else
            {
                SimpleIPLocator config=new SimpleIPLocator(url);
                if (config.getIp()!=null)
                {
                    SimpleIPConfig.save(config,devices,name);
                }
                else
                {
                    err=-3;
                }
            }
        }
        return err;
    }

    /**
     * Return names of all AirSend interfaces objects.
     * @return AirSend interfaces name and base URL as array of string, first dimension = each interface, second = 0 name, 1 = base URL
     */
    public String[][] getDeviceList()
    {
        return getDeviceList(devices);
    }

    /**
     * Return name of all AirSend interfaces objects.
     * @return AirSend interfaces names, as array of string.
     */
    public String[] getDeviceListName()
    {
        return devices.getChildNames();
    }

    /**
     * Return an AirSend interface object.
     * @param name Name of the object.
     * @return Object or null if not exist / unknown.
     */
    public SimpleIPLocator getDevice(String name)
    {
        return SimpleIPConfig.createFromNode(devices,name);
    }

    private static String[][] getDeviceList(Node devices)
    {
        Vector<String[]> list=new Vector<String[]>();
        String[] ipDeviceList=devices.getChildNames();
        if (ipDeviceList!=null)
        {
            for (String devStr:ipDeviceList)
            {
                SimpleIPLocator dev=SimpleIPConfig.createFromNode(devices,devStr);
                // Each row is {name, IP} as parsed from the stored locator.
                list.add(new String[]{devStr,dev.getIp()});
            }
        }
        String[][] bList=new String[list.size()][];
        list.toArray(bList);
        return bList;
    }

    /**
     * Memorize the shared counters of an AirSend interface in the APP (rcode value propertie of the {@link Box} objects).
     */
    public void updateShared(String deviceName, List<Map<String, Object>> result)
    {
        if (result != null)
        {
            Box[] boxs = getBoxs();
            if (boxs != null)
            {
                for (Box box:boxs)
                {
                    // Failures are caught per box, for example a missing or non-numeric address,
                    // so one bad box does not stop the others from updating.
                    try
                    {
                        Node node = this.boxs.getChild(box.getName());
                        if (node != null)
                        {
                            String bDeviceName = node.getString("device");
                            if (deviceName.equals(bDeviceName))
                            {
                                int protoId = -1;
                                String pId = node.getString("protoId");
                                if (pId != null)
                                {
                                    protoId = Integer.parseInt(pId);
                                }
                                long bAddr = Long.parseLong(node.getString("address"));
                                boolean found = false;
                                for (int i = 0; i < result.size(); i++)
                                {
                                    int pid = -1;
                                    long addr = -1;
                                    int counter = -1;
                                    try
                                    {
                                        Map<String, Object> r = result.get(i);
                                        pid = Integer.parseInt(r.get("pid").toString());
                                        addr = Long.parseLong(r.get("addr").toString());
                                        counter = Integer.parseInt(r.get("counter").toString());
                                    } catch (Exception e)
                                    {
                                    }
                                    // Match on protocol id and address. Every matching entry
                                    // overwrites rcode, so with duplicates the last one in the
                                    // list wins. Type 2 marks the counter as shared by the
                                    // interface.
                                    if (pid == protoId && addr == bAddr)
                                    {
                                        found = true;
                                        node.saveString("rcode", "" + counter);
                                        node.saveString("counterType", "" + 2);
                                    }
                                }
                                // A box previously marked shared (2) that no longer appears in
                                // this device's result becomes 3. Boxes of other types are left as
                                // they are.
                                String rcodeTypeStr = node.getString("counterType");
                                if (rcodeTypeStr != null && rcodeTypeStr.equals("2") && !found)
                                {
                                    node.saveString("counterType", "" + 3);
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Ask for a synchronize of the UsersShare controller (create a {@link PacketStore} task and write the result on the database.
     */
    public void synchronizeShared()
    {
        String[] devices=getDeviceListName();
        if (devices!=null)
        {
            // UsersShare is resumed only while the PacketStore tasks are queued and for the 500 ms
            // sleep after. The calling thread blocks for that time before the controller is paused
            // again.
            AndroidController.ctrl.resume("UsersShare");
            for (int i=0;i<devices.length;i++)
            {
                String deviceName=devices[i];
                // Tasks go to the shared AndroidController instance, not to this controller's own
                // task list.
                Task task=new PacketStore(AndroidController.ctrl,deviceName);
                AndroidController.ctrl.getTaskController().add(task);
            }
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            AndroidController.ctrl.pause("UsersShare");
        }
    }

    /**
     * Activate the AirSend+ evolution and its data synchronization.
     */
    public void activateAirSendPlus()
    {
        // Any stored value above 0 counts as activated. See isAirSendPlusActive.
        baseStorage.saveInt("ASPactivated",1);
    }

    /**
     * Wait for the end of the running AirSend+ synchronization (at most about 10 seconds).
     * @return true if the synchronization succeeded.
     */
    public boolean synchronizeAirSendPlusWait()
    {
        int i=0;
        // At most 100 sleeps of 100 ms, so about 10 s. A status still 1 after that counts as
        // failure even if it turns 3 later. A status of 0 returns at once, and true requires 3.
        for (;aspSyncStatus==1&&i<100;i++)
        {
            try
            {
                Thread.sleep(100);
            } catch (InterruptedException e)
            {
            }
        }
        return aspSyncStatus==3&&i<100;
    }

    /**
     * Start the synchronization of rolling counters from an AirSend interface to the local database.
     */
    public void synchronizeAirSendPlus(String deviceName)
    {
        // The status is shared by every device: 0 started, 1 waiting for the reply, 2 error, 3
        // done. Each call resets it, so the no-argument overload leaves it describing only the
        // last device started.
        aspSyncStatus=0;
        AirSendPlus asp=getAirSendPlus(deviceName);
        if (asp!=null)
        {
            HashMap<String, Object> search = new HashMap<>();
            search.put("hasCounter", true);
            AirSendPlus.ResultListener<List<Map<String, Object>>> getL = new AirSendPlus.ResultListener<List<Map<String, Object>>>()
            {
                @Override
                public void onError(AirSendPlus client, String message)
                {
                    aspSyncStatus = 2;
                }

                @Override
                public void onResult(AirSendPlus client, List<Map<String, Object>> result)
                {
                    // Entries whose fields fail to parse keep pid -1, which
                    // synchronizeAirSendPlusBox rejects through its pid > 0 check. An empty or
                    // null result still ends with status 3.
                    if (result != null && result.size() > 0)
                    {
                        for (int i = 0; i < result.size(); i++)
                        {
                            int pid = -1;
                            long addr = -1;
                            int counter = -1;
                            try
                            {
                                Map<String, Object> r = result.get(i);
                                pid = Integer.parseInt(r.get("pid").toString());
                                addr = Long.parseLong(r.get("addr").toString());
                                counter = Integer.parseInt(r.get("counter").toString());
                            } catch (Exception e)
                            {
                            }
                            synchronizeAirSendPlusBox(deviceName, pid, addr, counter);
                        }
                    }
                    aspSyncStatus=3;
                }
            };
            // Set before the request starts, so a quick reply's 2 or 3 is not overwritten.
            aspSyncStatus=1;
            asp.unitGet(search,getL);
        }
    }

    /**
     * Start the synchronization of rolling counters from all AirSend interfaces to the local database.
     */
    public void synchronizeAirSendPlus()
    {
        String[] devices=getDeviceListName();
        if (devices!=null)
        {
            for (int i=0;i<devices.length;i++)
            {
                String deviceName=devices[i];
                synchronizeAirSendPlus(deviceName);
            }
        }
    }

    /**
     * Send a rolling counter update to the AirSend+ interface of a device.
     */
    public void synchronizeAirSendPlusServer(String device, int pid, long addr, int counter)
    {
        // Only positive pid and non-negative address and counter are sent. The update result and
        // any error are ignored, so the caller gets no confirmation.
        if (device!=null && pid>0 && addr>=0 && counter>=0)
        {
            AirSendPlus asp = AndroidController.ctrl.getAirSendPlus(device);
            if (asp != null)
            {
                HashMap<String, Object> update = new HashMap<>();
                update.put("pid", pid);
                update.put("addr", addr);
                update.put("counter", counter);
                AirSendPlus.ResultListener<Boolean> udtL = new AirSendPlus.ResultListener<Boolean>()
                {
                    @Override
                    public void onError(AirSendPlus client, String message)
                    {
                    }

                    @Override
                    public void onResult(AirSendPlus client, Boolean result)
                    {
                        if (result != null && !result)
                        {
                        }
                    }
                };
                asp.unitUpdate(null, update, udtL);
            }
        }
    }

    /**
     * Memorize a new rolling code for an AirSend object.
     */
    public void synchronizeAirSendPlusBox(String device, int pid, long addr, int counter)
    {
        if (device!=null&&pid>0&&addr>=0&&counter>=0)
        {
            Box[] boxs = getBoxs();
            if (boxs != null)
            {
                for (Box box:boxs)
                {
                    try
                    {
                        Node node = this.boxs.getChild(box.getName());
                        if (node != null)
                        {
                            String bDeviceName = node.getString("device");
                            if (device.equals(bDeviceName))
                            {
                                int protoId = -1;
                                String pId = node.getString("protoId");
                                if (pId != null)
                                {
                                    protoId = Integer.parseInt(pId);
                                }
                                long bAddr = Long.parseLong(node.getString("address"));
                                int counterType = 1;
                                String cType = node.getString("counterType");
                                if (cType != null)
                                {
                                    counterType = Integer.parseInt(cType);
                                }
                                // Only boxes whose counter type is below 2 take the server value.
                                // A missing counterType counts as 1, so boxes marked shared (2) or
                                // dropped (3) keep their own rcode.
                                if (pid == protoId && addr == bAddr && counterType < 2)
                                {
                                    node.saveString("rcode", "" + counter);
                                    node.saveString("aspRolling", "" +counter);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Return true if AirSend+ activation has been done.
     * @return true if enabled.
     */
    public boolean isAirSendPlusActive()
    {
        int status=baseStorage.getInt("ASPactivated");
        return status>0;
    }

    /**
     * Return interface to use AirSend+ with a target device.
     * @param name Name of the device.
     * @return Interface or null if not found/not configured.
     */
    public AirSendPlus getAirSendPlus(String name)
    {
        AirSendPlus plus;
        if (name!=null)
        {
            plus=aspList.get(name);
            if (plus==null)
            {
                SimpleIPLocator device = getDevice(name);
                if (device!=null)
                {
                    // The client is created from the stored IP and password on first use and
                    // cached by name. Later lookups reuse it until removeDevice drops it.
                    plus=new AirSendPlus(device.getIp(), device.getPassword());
                    aspList.put(name,plus);
                }
            }
        }
        else
        {
            // A null name always gives null, without a storage lookup.
            plus=null;
        }
        return plus;
    }

    /**
     * Main program loop for the controller (parse the task queue...)
     * @return Result code.
     */
    public abstract int process();
}
