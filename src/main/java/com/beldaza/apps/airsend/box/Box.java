/*
 * An abstract base for one configured device entry, identified by uid and backed by a
 * BaseController. Its properties are fetched from the controller on every call. Subclasses list
 * action and value names and implement action(index) and value(index), where index is a position
 * in those lists. Static helpers turn protocol ids and names into Packet capability flags, a
 * default remote type and numeric protocol ids.
 */
package com.beldaza.apps.airsend.box;

import android.content.ContentValues;

import com.beldaza.apps.airsend.controller.BaseController;
import com.beldaza.rf.Packet;

public abstract class Box
{
    protected final int uid;
    protected final BaseController ctrl;

    public Box(BaseController ctrl, int uid)
    {
        this.uid = uid;
        this.ctrl = ctrl;

        // A null controller is rejected, so every method can use ctrl without a check.
        if (ctrl == null)
            throw new NullPointerException();
    }

    public String getName()
    {
        // Returns null when the controller has no properties for this uid.
        ContentValues values = getProperties();
        if (values != null)
            return values.getAsString("name");
        else
            return null;
    }

    public ContentValues getProperties()
    {
        return ctrl.getBoxProperties(uid);
    }

    public static boolean needRollingCode(int protoId)
    {
        return Packet.hasCounter(protoId);
    }

    public static boolean isCopiable(int protoId)
    {
        return Packet.isCopyable(protoId);
    }

    /**
     * Ids in the first group give 1, ids in the second group give 2, and any other id gives 0.
     * Example: Packet.Protocol_RFY gives 1, Packet.Protocol_EV1527 gives 2.
     */
    public static int getDefaultRemoteType(int protoId)
    {
        int type = 0;
        if (protoId == Packet.Protocol_ASA || protoId == Packet.Protocol_WSR || protoId == Packet.Protocol_RFY
                || protoId == Packet.Protocol_FLOR || protoId == Packet.Protocol_FLOX
                || protoId == Packet.Protocol_DOOYA || protoId == Packet.Protocol_V2E) {
            type = 1;
        } else if (protoId == Packet.Protocol_B24 || protoId == Packet.Protocol_ATR || protoId == Packet.Protocol_AVD
                || protoId == Packet.Protocol_EV1527 || protoId == Packet.Protocol_EV1527_1
                || protoId == Packet.Protocol_B12 || protoId == Packet.Protocol_B12_1 || protoId == 13158
                || protoId == Packet.Protocol_MTH) {
            type = 2;
        }
        return type;
    }

    public static int toProtocolId(String proto)
    {
        // A null name gives 0. Packet.getProtocolId is tried first, and the alias table below is
        // consulted only when it returns 0. Short names, fully qualified class names and
        // alternative names all map to one id; for example, "HEZ" and "PT2262" both give
        // Packet.Protocol_PT2262. A name unknown to both stays 0.
        int protoId = 0;
        if (proto != null) {
            protoId = Packet.getProtocolId(proto);
            if (protoId == 0) {
                switch (proto) {
                    case "GT7":
                    case "com.beldaza.rf.ook.proto.GT7":
                    case "GT7000":
                        protoId = Packet.Protocol_GT7000;
                        break;
                    case "AVD":
                        protoId = Packet.Protocol_AVD;
                        break;
                    case "FLOR":
                        protoId = Packet.Protocol_FLOR;
                        break;
                    case "FLOX":
                        protoId = Packet.Protocol_FLOX;
                        break;
                    case "GFD":
                    case "com.beldaza.rf.ook.proto.GFD":
                    case "DOOYA":
                        protoId = Packet.Protocol_DOOYA;
                        break;
                    case "RFY":
                    case "com.beldaza.rf.ook.proto.RFY":
                        protoId = Packet.Protocol_RFY;
                        break;
                    case "HC":
                    case "com.beldaza.rf.ook.proto.HC":
                    case "HCTEL":
                        protoId = Packet.Protocol_HCTEL;
                        break;
                    case "X10":
                    case "com.beldaza.rf.ook.proto.X10":
                        protoId = Packet.Protocol_X10;
                        break;
                    case "AC":
                    case "com.beldaza.rf.ook.proto.AC":
                    case "DIO":
                        protoId = Packet.Protocol_DIO;
                        break;
                    case "OTI":
                    case "com.beldaza.rf.ook.proto.OTI":
                        protoId = Packet.Protocol_OTI;
                        break;
                    case "HEZ":
                    case "com.beldaza.rf.ook.proto.HEZ":
                    case "PT2262":
                        protoId = Packet.Protocol_PT2262;
                        break;
                    case "EVZ":
                    case "com.beldaza.rf.ook.proto.EVZ":
                    case "EV1527":
                        protoId = Packet.Protocol_EV1527;
                        break;
                    case "EVF":
                    case "com.beldaza.rf.ook.proto.EVF":
                        protoId = Packet.Protocol_EVF;
                        break;
                    case "EQT":
                    case "com.beldaza.rf.ook.proto.EQT":
                        protoId = Packet.Protocol_EQT;
                        break;
                    case "B12":
                        protoId = Packet.Protocol_B12;
                        break;
                    case "BLY":
                    case "com.beldaza.rf.ook.proto.BLY":
                    case "BLYP0":
                        protoId = Packet.Protocol_BLYP0;
                        break;
                    case "MTH":
                        protoId = Packet.Protocol_MTH;
                        break;
                    case "GSA":
                        protoId = Packet.Protocol_GSA;
                        break;
                }
            }
        }
        return protoId;
    }

    public abstract String[] getActions();

    public abstract String[] getValues();

    /**
     * index is a position in getActions(). The subclasses shown return true only when they have
     * queued a task.
     */
    public abstract boolean action(int index);

    /**
     * index is a position in getValues(). The result is null when the box has no value for that
     * position.
     */
    public abstract String value(int index);
}
