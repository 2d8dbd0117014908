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

        if (ctrl == null)
            throw new NullPointerException();
    }

    public String getName()
    {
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

    public static int getDefaultRemoteType(int protoId)
    {
        int type = 0;
        if (protoId == 13921 || protoId == 25488 || protoId == 13920 || protoId == 9056 || protoId == 9057
                || protoId == 832 || protoId == 13184) {
            type = 1;
        } else if (protoId == 4896 || protoId == 1312 || protoId == 13152 || protoId == 800 || protoId == 801
                || protoId == 4872 || protoId == 4873 || protoId == 13158 || protoId == 4915) {
            type = 2;
        }
        return type;
    }

    public static int toProtocolId(String proto)
    {
        int protoId = 0;
        if (proto != null) {
            protoId = Packet.getProtocolId(proto);
            if (protoId == 0) {
                switch (proto) {
                    case "GT7":
                    case "com.beldaza.rf.ook.proto.GT7":
                    case "GT7000":
                        protoId = 4880;
                        break;
                    case "AVD":
                        protoId = 13152;
                        break;
                    case "FLOR":
                        protoId = 9056;
                        break;
                    case "FLOX":
                        protoId = 9057;
                        break;
                    case "GFD":
                    case "com.beldaza.rf.ook.proto.GFD":
                    case "DOOYA":
                        protoId = 832;
                        break;
                    case "RFY":
                    case "com.beldaza.rf.ook.proto.RFY":
                        protoId = 13920;
                        break;
                    case "HC":
                    case "com.beldaza.rf.ook.proto.HC":
                    case "HCTEL":
                        protoId = 4944;
                        break;
                    case "X10":
                    case "com.beldaza.rf.ook.proto.X10":
                        protoId = 1328;
                        break;
                    case "AC":
                    case "com.beldaza.rf.ook.proto.AC":
                    case "DIO":
                        protoId = 1392;
                        break;
                    case "OTI":
                    case "com.beldaza.rf.ook.proto.OTI":
                        protoId = 816;
                        break;
                    case "HEZ":
                    case "com.beldaza.rf.ook.proto.HEZ":
                    case "PT2262":
                        protoId = 808;
                        break;
                    case "EVZ":
                    case "com.beldaza.rf.ook.proto.EVZ":
                    case "EV1527":
                        protoId = 800;
                        break;
                    case "EVF":
                    case "com.beldaza.rf.ook.proto.EVF":
                        protoId = 1360;
                        break;
                    case "EQT":
                    case "com.beldaza.rf.ook.proto.EQT":
                        protoId = 4928;
                        break;
                    case "B12":
                        protoId = 4872;
                        break;
                    case "BLY":
                    case "com.beldaza.rf.ook.proto.BLY":
                    case "BLYP0":
                        protoId = 13155;
                        break;
                    case "MTH":
                        protoId = 4915;
                        break;
                    case "GSA":
                        protoId = 4976;
                        break;
                }
            }
        }
        return protoId;
    }

    public abstract String[] getActions();

    public abstract String[] getValues();

    public abstract boolean action(int index);

    public abstract String value(int index);
}
