/*
 * Holds a record of eleven fields (three 64-bit integers, one 32-bit integer, two booleans and
 * five strings) and moves it to and from Thrift protocols. The six primitive fields record whether
 * they were assigned in a shared bit byte, while a string field counts as assigned when it is
 * non-null. Copying, ordering, isSet and the tuple encoding all consult that assigned state. read
 * and write pick a scheme by the class the protocol reports. The standard scheme writes tagged
 * fields that a reader matches by id and type; the tuple scheme writes an 11-bit presence mask and
 * then the present values in fixed order. Java serialization is routed through the compact
 * protocol, so it uses the same standard encoding.
 */
package com.quabetec.service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * The public fields may be assigned directly, but doing so for a primitive leaves its isset bit
 * unchanged, so compareTo, isSet and the tuple scheme still treat it as unassigned; the setters
 * keep value and bit together.
 */
public class SnapLabelDetail implements TBase<SnapLabelDetail, SnapLabelDetail._Fields>, Serializable, Cloneable {
  /**
   * Struct name handed to writeStructBegin; only the standard scheme's write uses it.
   */
  private static final TStruct STRUCT_DESC = new TStruct("SnapLabelDetail");

  /**
   * Each descriptor pairs a field name with a wire type code and the field id; the id and type
   * must agree with the case numbers and TType checks in the standard scheme's read switch, or
   * written values would be skipped when read back.
   */
  private static final TField LABELID_FIELD_DESC = new TField("labelid", (byte)10, (short)1);
  private static final TField LABLENAME_FIELD_DESC = new TField("lablename", (byte)11, (short)2);
  private static final TField LOGO_FIELD_DESC = new TField("logo", (byte)11, (short)3);
  private static final TField BACKGROUND_FIELD_DESC = new TField("background", (byte)11, (short)4);
  private static final TField INTRODUCTION_FIELD_DESC = new TField("introduction", (byte)11, (short)5);
  private static final TField FANSCOUNT_FIELD_DESC = new TField("fanscount", (byte)10, (short)6);
  private static final TField ITEMCOUNT_FIELD_DESC = new TField("itemcount", (byte)10, (short)7);
  private static final TField HOST_FIELD_DESC = new TField("host", (byte)11, (short)8);
  private static final TField OFFICIAL_FIELD_DESC = new TField("official", (byte)2, (short)9);
  private static final TField LABELTYPE_FIELD_DESC = new TField("labeltype", (byte)8, (short)10);
  private static final TField ATTENTION_FIELD_DESC = new TField("attention", (byte)2, (short)11);

  /**
   * Maps the scheme class a protocol reports to a factory; read and write look it up on every
   * call, so a protocol reporting a scheme class other than these two finds no entry.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new SnapLabelDetailStandardSchemeFactory());
    schemes.put(TupleScheme.class, new SnapLabelDetailTupleSchemeFactory());
  }

  /**
   * Primitive fields start at zero or false; whether they were assigned is tracked in
   * __isset_bitfield, not by their value.
   */
  public long labelid;
  /**
   * String fields use null to mean unset; no separate flag exists for them.
   */
  public String lablename;
  public String logo;
  public String background;
  public String introduction;
  public long fanscount;
  public long itemcount;
  public String host;
  public boolean official;
  public int labeltype;
  public boolean attention;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    LABELID((short)1, "labelid"),
    LABLENAME((short)2, "lablename"),
    LOGO((short)3, "logo"),
    BACKGROUND((short)4, "background"),
    INTRODUCTION((short)5, "introduction"),
    FANSCOUNT((short)6, "fanscount"),
    ITEMCOUNT((short)7, "itemcount"),
    HOST((short)8, "host"),
    OFFICIAL((short)9, "official"),
    LABELTYPE((short)10, "labeltype"),
    ATTENTION((short)11, "attention");

    /**
     * Built once when the enum loads, keyed by each constant's wire name, so findByName is a hash
     * lookup rather than a scan.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // The cases cover field ids 1 to 11 from the descriptors; any other id, including 0 or a
      // negative one, yields null, which fieldForId passes on unchanged.
      switch(fieldId) {
        case 1: // LABELID
          return LABELID;
        case 2: // LABLENAME
          return LABLENAME;
        case 3: // LOGO
          return LOGO;
        case 4: // BACKGROUND
          return BACKGROUND;
        case 5: // INTRODUCTION
          return INTRODUCTION;
        case 6: // FANSCOUNT
          return FANSCOUNT;
        case 7: // ITEMCOUNT
          return ITEMCOUNT;
        case 8: // HOST
          return HOST;
        case 9: // OFFICIAL
          return OFFICIAL;
        case 10: // LABELTYPE
          return LABELTYPE;
        case 11: // ATTENTION
          return ATTENTION;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Example: findByThriftIdOrThrow(12) gets null from findByThriftId and throws with the
      // message "Field 12 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Matching is exact and case-sensitive on the wire name; a null or unknown name returns
      // null.
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __LABELID_ISSET_ID = 0;
  /**
   * Bit positions in __isset_bitfield for the six primitive fields, numbered 0 to 5; string fields
   * need none. A further primitive field would take the next free position, and the byte holds
   * eight in all.
   */
  private static final int __FANSCOUNT_ISSET_ID = 1;
  private static final int __ITEMCOUNT_ISSET_ID = 2;
  private static final int __OFFICIAL_ISSET_ID = 3;
  private static final int __LABELTYPE_ISSET_ID = 4;
  private static final int __ATTENTION_ISSET_ID = 5;
  /**
   * One byte holding the six flags. Example: after setLabelid and setOfficial on a fresh object,
   * bits 0 and 3 are set, so the byte is 1 + 8 = 9.
   */
  private byte __isset_bitfield = 0;
  /**
   * Read-only map from each _Fields constant to its name, requirement and value type, filled in
   * the static block below.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in _Fields declaration order, which here is field id order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Every field is registered with DEFAULT requirement, so none is required; this is why
    // validate has nothing to check.
    tmpMap.put(_Fields.LABELID, new FieldMetaData("labelid", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.LABLENAME, new FieldMetaData("lablename", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.LOGO, new FieldMetaData("logo", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.BACKGROUND, new FieldMetaData("background", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.INTRODUCTION, new FieldMetaData("introduction", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.FANSCOUNT, new FieldMetaData("fanscount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.ITEMCOUNT, new FieldMetaData("itemcount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.HOST, new FieldMetaData("host", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.OFFICIAL, new FieldMetaData("official", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.LABELTYPE, new FieldMetaData("labeltype", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.ATTENTION, new FieldMetaData("attention", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    // Wrapped read-only before being published, so callers cannot change the metadata.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map in FieldMetaData's class-keyed registry, where library code can look up
    // this struct's fields by class.
    FieldMetaData.addStructMetaDataMap(SnapLabelDetail.class, metaDataMap);
  }

  /**
   * Leaves every string null, every primitive at zero or false and every isset bit clear, so each
   * field starts unassigned.
   */
  public SnapLabelDetail() {
  }

  /**
   * Marks all six primitives as assigned even when a passed value is zero or false; a null string
   * argument still leaves that field unset.
   */
  public SnapLabelDetail(
    long labelid,
    String lablename,
    String logo,
    String background,
    String introduction,
    long fanscount,
    long itemcount,
    String host,
    boolean official,
    int labeltype,
    boolean attention)
  {
    // The no-argument constructor sets nothing, so the isset byte is zero before the flags below
    // are raised one at a time.
    this();
    this.labelid = labelid;
    setLabelidIsSet(true);
    this.lablename = lablename;
    this.logo = logo;
    this.background = background;
    this.introduction = introduction;
    this.fanscount = fanscount;
    setFanscountIsSet(true);
    this.itemcount = itemcount;
    setItemcountIsSet(true);
    this.host = host;
    this.official = official;
    setOfficialIsSet(true);
    this.labeltype = labeltype;
    setLabeltypeIsSet(true);
    this.attention = attention;
    setAttentionIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public SnapLabelDetail(SnapLabelDetail other) {
    // Copies the whole isset byte at once, so each primitive's assigned state matches other's
    // exactly; the primitive values are then copied whether set or not. Strings are immutable, so
    // sharing their references still yields an independent copy.
    __isset_bitfield = other.__isset_bitfield;
    this.labelid = other.labelid;
    // An unset string is null in other, and skipping it leaves this one null as well.
    if (other.isSetLablename()) {
      this.lablename = other.lablename;
    }
    if (other.isSetLogo()) {
      this.logo = other.logo;
    }
    if (other.isSetBackground()) {
      this.background = other.background;
    }
    if (other.isSetIntroduction()) {
      this.introduction = other.introduction;
    }
    this.fanscount = other.fanscount;
    this.itemcount = other.itemcount;
    if (other.isSetHost()) {
      this.host = other.host;
    }
    this.official = other.official;
    this.labeltype = other.labeltype;
    this.attention = other.attention;
  }

  /**
   * Returns a new instance via the copy constructor; later changes to either object do not reach
   * the other.
   */
  public SnapLabelDetail deepCopy() {
    return new SnapLabelDetail(this);
  }

  @Override
  public void clear() {
    // Each primitive has its bit cleared and its value reset, and each string returns to null,
    // giving the same state as the no-argument constructor.
    setLabelidIsSet(false);
    this.labelid = 0;
    this.lablename = null;
    this.logo = null;
    this.background = null;
    this.introduction = null;
    setFanscountIsSet(false);
    this.fanscount = 0;
    setItemcountIsSet(false);
    this.itemcount = 0;
    this.host = null;
    setOfficialIsSet(false);
    this.official = false;
    setLabeltypeIsSet(false);
    this.labeltype = 0;
    setAttentionIsSet(false);
    this.attention = false;
  }

  public long getLabelid() {
    return this.labelid;
  }

  /**
   * Setters return this so calls can be chained, e.g. new
   * SnapLabelDetail().setLabelid(7).setOfficial(true).
   */
  public SnapLabelDetail setLabelid(long labelid) {
    this.labelid = labelid;
    setLabelidIsSet(true);
    return this;
  }

  /**
   * Clears only the flag; the stored number stays, so getLabelid still returns it and the standard
   * scheme still writes it, while the tuple scheme leaves it out.
   */
  public void unsetLabelid() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LABELID_ISSET_ID);
  }

  /** Returns true if field labelid is set (has been assigned a value) and false otherwise */
  public boolean isSetLabelid() {
    // EncodingUtils.testBit reads bit 0 of the isset byte.
    return EncodingUtils.testBit(__isset_bitfield, __LABELID_ISSET_ID);
  }

  /**
   * Called by the read schemes after they store a value; passing false has the same effect as
   * unsetLabelid.
   */
  public void setLabelidIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LABELID_ISSET_ID, value);
  }

  public String getLablename() {
    return this.lablename;
  }

  /**
   * No flag to update: a non-null argument makes the field set and a null one makes it unset.
   */
  public SnapLabelDetail setLablename(String lablename) {
    this.lablename = lablename;
    return this;
  }

  public void unsetLablename() {
    this.lablename = null;
  }

  /** Returns true if field lablename is set (has been assigned a value) and false otherwise */
  public boolean isSetLablename() {
    // An empty string still counts as set; only null counts as unset.
    return this.lablename != null;
  }

  /**
   * Passing true does nothing, as there is no flag to raise; the field becomes set only once a
   * non-null value is assigned, which the read schemes do before calling this.
   */
  public void setLablenameIsSet(boolean value) {
    if (!value) {
      this.lablename = null;
    }
  }

  public String getLogo() {
    return this.logo;
  }

  public SnapLabelDetail setLogo(String logo) {
    this.logo = logo;
    return this;
  }

  public void unsetLogo() {
    this.logo = null;
  }

  /** Returns true if field logo is set (has been assigned a value) and false otherwise */
  public boolean isSetLogo() {
    return this.logo != null;
  }

  public void setLogoIsSet(boolean value) {
    if (!value) {
      this.logo = null;
    }
  }

  public String getBackground() {
    return this.background;
  }

  public SnapLabelDetail setBackground(String background) {
    this.background = background;
    return this;
  }

  public void unsetBackground() {
    this.background = null;
  }

  /** Returns true if field background is set (has been assigned a value) and false otherwise */
  public boolean isSetBackground() {
    return this.background != null;
  }

  public void setBackgroundIsSet(boolean value) {
    if (!value) {
      this.background = null;
    }
  }

  public String getIntroduction() {
    return this.introduction;
  }

  public SnapLabelDetail setIntroduction(String introduction) {
    this.introduction = introduction;
    return this;
  }

  public void unsetIntroduction() {
    this.introduction = null;
  }

  /** Returns true if field introduction is set (has been assigned a value) and false otherwise */
  public boolean isSetIntroduction() {
    return this.introduction != null;
  }

  public void setIntroductionIsSet(boolean value) {
    if (!value) {
      this.introduction = null;
    }
  }

  public long getFanscount() {
    return this.fanscount;
  }

  public SnapLabelDetail setFanscount(long fanscount) {
    this.fanscount = fanscount;
    setFanscountIsSet(true);
    return this;
  }

  /**
   * Same pattern as labelid, using bit 1: the count keeps its stored value after the flag is
   * cleared.
   */
  public void unsetFanscount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __FANSCOUNT_ISSET_ID);
  }

  /** Returns true if field fanscount is set (has been assigned a value) and false otherwise */
  public boolean isSetFanscount() {
    return EncodingUtils.testBit(__isset_bitfield, __FANSCOUNT_ISSET_ID);
  }

  public void setFanscountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __FANSCOUNT_ISSET_ID, value);
  }

  public long getItemcount() {
    return this.itemcount;
  }

  public SnapLabelDetail setItemcount(long itemcount) {
    this.itemcount = itemcount;
    setItemcountIsSet(true);
    return this;
  }

  public void unsetItemcount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ITEMCOUNT_ISSET_ID);
  }

  /** Returns true if field itemcount is set (has been assigned a value) and false otherwise */
  public boolean isSetItemcount() {
    return EncodingUtils.testBit(__isset_bitfield, __ITEMCOUNT_ISSET_ID);
  }

  public void setItemcountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ITEMCOUNT_ISSET_ID, value);
  }

  public String getHost() {
    return this.host;
  }

  public SnapLabelDetail setHost(String host) {
    this.host = host;
    return this;
  }

  public void unsetHost() {
    this.host = null;
  }

  /** Returns true if field host is set (has been assigned a value) and false otherwise */
  public boolean isSetHost() {
    return this.host != null;
  }

  public void setHostIsSet(boolean value) {
    if (!value) {
      this.host = null;
    }
  }

  /**
   * Returns whatever boolean is stored, regardless of the official bit, so an unassigned field
   * reads as false or as its last value.
   */
  public boolean isOfficial() {
    return this.official;
  }

  public SnapLabelDetail setOfficial(boolean official) {
    this.official = official;
    setOfficialIsSet(true);
    return this;
  }

  public void unsetOfficial() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __OFFICIAL_ISSET_ID);
  }

  /** Returns true if field official is set (has been assigned a value) and false otherwise */
  public boolean isSetOfficial() {
    return EncodingUtils.testBit(__isset_bitfield, __OFFICIAL_ISSET_ID);
  }

  public void setOfficialIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __OFFICIAL_ISSET_ID, value);
  }

  public int getLabeltype() {
    return this.labeltype;
  }

  public SnapLabelDetail setLabeltype(int labeltype) {
    this.labeltype = labeltype;
    setLabeltypeIsSet(true);
    return this;
  }

  public void unsetLabeltype() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LABELTYPE_ISSET_ID);
  }

  /** Returns true if field labeltype is set (has been assigned a value) and false otherwise */
  public boolean isSetLabeltype() {
    return EncodingUtils.testBit(__isset_bitfield, __LABELTYPE_ISSET_ID);
  }

  public void setLabeltypeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LABELTYPE_ISSET_ID, value);
  }

  public boolean isAttention() {
    return this.attention;
  }

  public SnapLabelDetail setAttention(boolean attention) {
    this.attention = attention;
    setAttentionIsSet(true);
    return this;
  }

  public void unsetAttention() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ATTENTION_ISSET_ID);
  }

  /** Returns true if field attention is set (has been assigned a value) and false otherwise */
  public boolean isSetAttention() {
    return EncodingUtils.testBit(__isset_bitfield, __ATTENTION_ISSET_ID);
  }

  public void setAttentionIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ATTENTION_ISSET_ID, value);
  }

  /**
   * Generic setter keyed by _Fields; a null value unsets the field, otherwise the value is cast or
   * unboxed to the field's type and passed to the matching setter.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case LABELID:
      // For a primitive field, null clears only the isset bit and leaves the old number in place.
      if (value == null) {
        unsetLabelid();
      } else {
        // The value must be a Long; an Integer here fails the cast with ClassCastException instead
        // of being widened.
        setLabelid((Long)value);
      }
      break;

    case LABLENAME:
      if (value == null) {
        unsetLablename();
      } else {
        setLablename((String)value);
      }
      break;

    case LOGO:
      if (value == null) {
        unsetLogo();
      } else {
        setLogo((String)value);
      }
      break;

    case BACKGROUND:
      if (value == null) {
        unsetBackground();
      } else {
        setBackground((String)value);
      }
      break;

    case INTRODUCTION:
      if (value == null) {
        unsetIntroduction();
      } else {
        setIntroduction((String)value);
      }
      break;

    case FANSCOUNT:
      if (value == null) {
        unsetFanscount();
      } else {
        setFanscount((Long)value);
      }
      break;

    case ITEMCOUNT:
      if (value == null) {
        unsetItemcount();
      } else {
        setItemcount((Long)value);
      }
      break;

    case HOST:
      if (value == null) {
        unsetHost();
      } else {
        setHost((String)value);
      }
      break;

    case OFFICIAL:
      if (value == null) {
        unsetOfficial();
      } else {
        setOfficial((Boolean)value);
      }
      break;

    case LABELTYPE:
      if (value == null) {
        unsetLabeltype();
      } else {
        setLabeltype((Integer)value);
      }
      break;

    case ATTENTION:
      if (value == null) {
        unsetAttention();
      } else {
        setAttention((Boolean)value);
      }
      break;

    }
  }

  /**
   * Primitives come back boxed and are returned even when their bit is clear, so an unassigned
   * count reads as 0 or its last value; strings return null when unset. Use isSet to tell these
   * cases apart.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case LABELID:
      return Long.valueOf(getLabelid());

    case LABLENAME:
      return getLablename();

    case LOGO:
      return getLogo();

    case BACKGROUND:
      return getBackground();

    case INTRODUCTION:
      return getIntroduction();

    case FANSCOUNT:
      return Long.valueOf(getFanscount());

    case ITEMCOUNT:
      return Long.valueOf(getItemcount());

    case HOST:
      return getHost();

    case OFFICIAL:
      return Boolean.valueOf(isOfficial());

    case LABELTYPE:
      return Integer.valueOf(getLabeltype());

    case ATTENTION:
      return Boolean.valueOf(isAttention());

    }
    // Reached only if a _Fields constant had no case above; a null field fails earlier, at the
    // switch, with NullPointerException.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue and setFieldValue, a null field is rejected with
    // IllegalArgumentException before the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case LABELID:
      return isSetLabelid();
    case LABLENAME:
      return isSetLablename();
    case LOGO:
      return isSetLogo();
    case BACKGROUND:
      return isSetBackground();
    case INTRODUCTION:
      return isSetIntroduction();
    case FANSCOUNT:
      return isSetFanscount();
    case ITEMCOUNT:
      return isSetItemcount();
    case HOST:
      return isSetHost();
    case OFFICIAL:
      return isSetOfficial();
    case LABELTYPE:
      return isSetLabeltype();
    case ATTENTION:
      return isSetAttention();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Accepts any Object; null or anything that is not a SnapLabelDetail is unequal.
    if (that == null)
      return false;
    if (that instanceof SnapLabelDetail)
      return this.equals((SnapLabelDetail)that);
    return false;
  }

  /**
   * Compares field by field in id order and returns false at the first difference.
   */
  public boolean equals(SnapLabelDetail that) {
    if (that == null)
      return false;

    // Both present flags are constant true for primitive fields, so primitives are compared by
    // value alone and their isset bits play no part; for example, labelid 0 unset equals labelid 0
    // set.
    boolean this_present_labelid = true;
    boolean that_present_labelid = true;
    if (this_present_labelid || that_present_labelid) {
      if (!(this_present_labelid && that_present_labelid))
        return false;
      if (this.labelid != that.labelid)
        return false;
    }

    // For strings, presence means non-null: one null and one non-null is unequal, both null is
    // equal, and otherwise String.equals decides.
    boolean this_present_lablename = true && this.isSetLablename();
    boolean that_present_lablename = true && that.isSetLablename();
    if (this_present_lablename || that_present_lablename) {
      if (!(this_present_lablename && that_present_lablename))
        return false;
      // Both sides are non-null here, since the check above returned for every other case.
      if (!this.lablename.equals(that.lablename))
        return false;
    }

    boolean this_present_logo = true && this.isSetLogo();
    boolean that_present_logo = true && that.isSetLogo();
    if (this_present_logo || that_present_logo) {
      if (!(this_present_logo && that_present_logo))
        return false;
      if (!this.logo.equals(that.logo))
        return false;
    }

    boolean this_present_background = true && this.isSetBackground();
    boolean that_present_background = true && that.isSetBackground();
    if (this_present_background || that_present_background) {
      if (!(this_present_background && that_present_background))
        return false;
      if (!this.background.equals(that.background))
        return false;
    }

    boolean this_present_introduction = true && this.isSetIntroduction();
    boolean that_present_introduction = true && that.isSetIntroduction();
    if (this_present_introduction || that_present_introduction) {
      if (!(this_present_introduction && that_present_introduction))
        return false;
      if (!this.introduction.equals(that.introduction))
        return false;
    }

    boolean this_present_fanscount = true;
    boolean that_present_fanscount = true;
    if (this_present_fanscount || that_present_fanscount) {
      if (!(this_present_fanscount && that_present_fanscount))
        return false;
      if (this.fanscount != that.fanscount)
        return false;
    }

    boolean this_present_itemcount = true;
    boolean that_present_itemcount = true;
    if (this_present_itemcount || that_present_itemcount) {
      if (!(this_present_itemcount && that_present_itemcount))
        return false;
      if (this.itemcount != that.itemcount)
        return false;
    }

    boolean this_present_host = true && this.isSetHost();
    boolean that_present_host = true && that.isSetHost();
    if (this_present_host || that_present_host) {
      if (!(this_present_host && that_present_host))
        return false;
      if (!this.host.equals(that.host))
        return false;
    }

    boolean this_present_official = true;
    boolean that_present_official = true;
    if (this_present_official || that_present_official) {
      if (!(this_present_official && that_present_official))
        return false;
      if (this.official != that.official)
        return false;
    }

    boolean this_present_labeltype = true;
    boolean that_present_labeltype = true;
    if (this_present_labeltype || that_present_labeltype) {
      if (!(this_present_labeltype && that_present_labeltype))
        return false;
      if (this.labeltype != that.labeltype)
        return false;
    }

    boolean this_present_attention = true;
    boolean that_present_attention = true;
    if (this_present_attention || that_present_attention) {
      if (!(this_present_attention && that_present_attention))
        return false;
      if (this.attention != that.attention)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Orders by field id; for each field an unassigned value sorts before an assigned one, and only
   * when both are assigned are the values compared. Example: if this has labelid unset and other
   * has labelid 5, the result is negative whatever the later fields hold.
   */
  public int compareTo(SnapLabelDetail other) {
    // An instance of a different class, such as a subclass, is ordered by class name instead of by
    // fields; a null other throws NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    SnapLabelDetail typedOther = (SnapLabelDetail)other;

    lastComparison = Boolean.valueOf(isSetLabelid()).compareTo(typedOther.isSetLabelid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLabelid()) {
      // A nonzero result from TBaseHelper.compareTo ends the comparison; zero moves on to the next
      // field.
      lastComparison = TBaseHelper.compareTo(this.labelid, typedOther.labelid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLablename()).compareTo(typedOther.isSetLablename());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLablename()) {
      // Both names are non-null here, since their set-ness matched and this one is set.
      lastComparison = TBaseHelper.compareTo(this.lablename, typedOther.lablename);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLogo()).compareTo(typedOther.isSetLogo());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLogo()) {
      lastComparison = TBaseHelper.compareTo(this.logo, typedOther.logo);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetBackground()).compareTo(typedOther.isSetBackground());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBackground()) {
      lastComparison = TBaseHelper.compareTo(this.background, typedOther.background);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIntroduction()).compareTo(typedOther.isSetIntroduction());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIntroduction()) {
      lastComparison = TBaseHelper.compareTo(this.introduction, typedOther.introduction);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFanscount()).compareTo(typedOther.isSetFanscount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFanscount()) {
      lastComparison = TBaseHelper.compareTo(this.fanscount, typedOther.fanscount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetItemcount()).compareTo(typedOther.isSetItemcount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetItemcount()) {
      lastComparison = TBaseHelper.compareTo(this.itemcount, typedOther.itemcount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHost()).compareTo(typedOther.isSetHost());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHost()) {
      lastComparison = TBaseHelper.compareTo(this.host, typedOther.host);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOfficial()).compareTo(typedOther.isSetOfficial());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOfficial()) {
      lastComparison = TBaseHelper.compareTo(this.official, typedOther.official);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLabeltype()).compareTo(typedOther.isSetLabeltype());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLabeltype()) {
      lastComparison = TBaseHelper.compareTo(this.labeltype, typedOther.labeltype);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAttention()).compareTo(typedOther.isSetAttention());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAttention()) {
      lastComparison = TBaseHelper.compareTo(this.attention, typedOther.attention);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero only when every field agrees in assigned state and, where assigned, in value.
    return 0;
  }

  /**
   * Delegates to _Fields.findByThriftId, so an unknown id gives null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Chooses the scheme by the class the protocol reports: a TTupleProtocol selects the tuple
   * scheme and other protocols the standard one. A fresh scheme object is made on every call.
   */
  public void read(TProtocol iprot) throws TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  /**
   * Data must be read back with the same kind of protocol that wrote it, since the standard and
   * tuple encodings are not interchangeable.
   */
  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Lists every field in id order as name:value; primitives print their stored value even when
    // unassigned. Example: new SnapLabelDetail().setLabelid(3) prints SnapLabelDetail(labelid:3,
    // lablename:null, …, attention:false).
    StringBuilder sb = new StringBuilder("SnapLabelDetail(");
    boolean first = true;

    sb.append("labelid:");
    sb.append(this.labelid);
    first = false;
    // first is already false here, so every field after labelid is preceded by a comma and a
    // space.
    if (!first) sb.append(", ");
    sb.append("lablename:");
    if (this.lablename == null) {
      sb.append("null");
    } else {
      sb.append(this.lablename);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("logo:");
    if (this.logo == null) {
      sb.append("null");
    } else {
      sb.append(this.logo);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("background:");
    if (this.background == null) {
      sb.append("null");
    } else {
      sb.append(this.background);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("introduction:");
    if (this.introduction == null) {
      sb.append("null");
    } else {
      sb.append(this.introduction);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("fanscount:");
    sb.append(this.fanscount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("itemcount:");
    sb.append(this.itemcount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("host:");
    if (this.host == null) {
      sb.append("null");
    } else {
      sb.append(this.host);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("official:");
    sb.append(this.official);
    first = false;
    if (!first) sb.append(", ");
    sb.append("labeltype:");
    sb.append(this.labeltype);
    first = false;
    if (!first) sb.append(", ");
    sb.append("attention:");
    sb.append(this.attention);
    sb.append(")");
    return sb.toString();
  }

  /**
   * No field is required, so there is nothing to check; the standard scheme calls this after
   * reading and before writing.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization writes the object as compact-protocol bytes on the object stream in place
   * of default field serialization; a TException is rewrapped as IOException, which the method
   * signature allows.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // TCompactProtocol selects the standard scheme, so its rules apply: all six primitives are
      // always written and null strings are left out.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization skips the default constructor, so reset the isset flags here.
      __isset_bitfield = 0;
      // Reads the same compact encoding that writeObject produced; strings absent from the stream
      // stay null, as deserialization leaves fields at their defaults.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Hands out a new standard scheme on each call; the scheme keeps no state of its own.
   */
  private static class SnapLabelDetailStandardSchemeFactory implements SchemeFactory {
    public SnapLabelDetailStandardScheme getScheme() {
      return new SnapLabelDetailStandardScheme();
    }
  }

  /**
   * Field-tagged encoding: each written field carries its id and wire type, so a reader can accept
   * fields in any order and skip ones it does not know.
   */
  private static class SnapLabelDetailStandardScheme extends StandardScheme<SnapLabelDetail> {

    /**
     * Reads into an existing instance without clearing it first, so a field absent from the stream
     * keeps whatever value and flag it already had.
     */
    public void read(TProtocol iprot, SnapLabelDetail struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        // Each readFieldBegin returns the next field header; a STOP type marks the end of the
        // struct and ends the loop.
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        // Dispatches on field id and then checks the wire type; a known id arriving with a
        // different type is skipped instead of being read as the wrong type.
        switch (schemeField.id) {
          case 1: // LABELID
            if (schemeField.type == TType.I64) {
              struct.labelid = iprot.readI64();
              // Raising the bit makes the value count as assigned for compareTo, isSet and the
              // tuple scheme.
              struct.setLabelidIsSet(true);
            } else { 
              // Skipping consumes the whole value of the unexpected type, so the next header is
              // read from the right position.
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // LABLENAME
            if (schemeField.type == TType.STRING) {
              struct.lablename = iprot.readString();
              // The field is already non-null after the assignment above, so this call changes
              // nothing; set-ness comes from that assignment.
              struct.setLablenameIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // LOGO
            if (schemeField.type == TType.STRING) {
              struct.logo = iprot.readString();
              struct.setLogoIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // BACKGROUND
            if (schemeField.type == TType.STRING) {
              struct.background = iprot.readString();
              struct.setBackgroundIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // INTRODUCTION
            if (schemeField.type == TType.STRING) {
              struct.introduction = iprot.readString();
              struct.setIntroductionIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // FANSCOUNT
            if (schemeField.type == TType.I64) {
              struct.fanscount = iprot.readI64();
              struct.setFanscountIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // ITEMCOUNT
            if (schemeField.type == TType.I64) {
              struct.itemcount = iprot.readI64();
              struct.setItemcountIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // HOST
            if (schemeField.type == TType.STRING) {
              struct.host = iprot.readString();
              struct.setHostIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // OFFICIAL
            if (schemeField.type == TType.BOOL) {
              struct.official = iprot.readBool();
              struct.setOfficialIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // LABELTYPE
            if (schemeField.type == TType.I32) {
              struct.labeltype = iprot.readI32();
              struct.setLabeltypeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: // ATTENTION
            if (schemeField.type == TType.BOOL) {
              struct.attention = iprot.readBool();
              struct.setAttentionIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Ids outside 1 to 11 are skipped whole, which lets data carrying extra fields still be
          // read.
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Closes each field, whether it was read or skipped, pairing every readFieldBegin with a
        // readFieldEnd.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // validate runs only after the whole struct has been consumed.
      struct.validate();
    }

    /**
     * Writes fields in id order. Primitives are written on every call regardless of their isset
     * bit, and a string only when non-null. Example: after unsetFanscount, a write and read gives
     * back fanscount marked set with its old value.
     */
    public void write(TProtocol oprot, SnapLabelDetail struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // labelid has no null check or isset test, so it is written even on a freshly constructed
      // object, as 0.
      oprot.writeFieldBegin(LABELID_FIELD_DESC);
      oprot.writeI64(struct.labelid);
      oprot.writeFieldEnd();
      // A null string is omitted rather than written as empty, so the reader leaves its own field
      // untouched.
      if (struct.lablename != null) {
        oprot.writeFieldBegin(LABLENAME_FIELD_DESC);
        oprot.writeString(struct.lablename);
        oprot.writeFieldEnd();
      }
      if (struct.logo != null) {
        oprot.writeFieldBegin(LOGO_FIELD_DESC);
        oprot.writeString(struct.logo);
        oprot.writeFieldEnd();
      }
      if (struct.background != null) {
        oprot.writeFieldBegin(BACKGROUND_FIELD_DESC);
        oprot.writeString(struct.background);
        oprot.writeFieldEnd();
      }
      if (struct.introduction != null) {
        oprot.writeFieldBegin(INTRODUCTION_FIELD_DESC);
        oprot.writeString(struct.introduction);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(FANSCOUNT_FIELD_DESC);
      oprot.writeI64(struct.fanscount);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(ITEMCOUNT_FIELD_DESC);
      oprot.writeI64(struct.itemcount);
      oprot.writeFieldEnd();
      if (struct.host != null) {
        oprot.writeFieldBegin(HOST_FIELD_DESC);
        oprot.writeString(struct.host);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(OFFICIAL_FIELD_DESC);
      oprot.writeBool(struct.official);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(LABELTYPE_FIELD_DESC);
      oprot.writeI32(struct.labeltype);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(ATTENTION_FIELD_DESC);
      oprot.writeBool(struct.attention);
      oprot.writeFieldEnd();
      // The stop marker is what ends the reader's loop; without it the reader would carry on into
      // whatever data follows.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Factory for the tuple scheme, registered in schemes under TupleScheme.class.
   */
  private static class SnapLabelDetailTupleSchemeFactory implements SchemeFactory {
    public SnapLabelDetailTupleScheme getScheme() {
      return new SnapLabelDetailTupleScheme();
    }
  }

  /**
   * Positional encoding with no field headers: an 11-bit presence mask followed by the present
   * values in id order. Reader and writer must agree on bit positions and order, since nothing on
   * the wire names a field.
   */
  private static class SnapLabelDetailTupleScheme extends TupleScheme<SnapLabelDetail> {

    @Override
    public void write(TProtocol prot, SnapLabelDetail struct) throws TException {
      // The cast expects a TTupleProtocol; schemes maps only TupleScheme to this class, and that
      // is the scheme such a protocol reports.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit n stands for field id n+1, e.g. bit 0 for labelid and bit 10 for attention. Unlike the
      // standard scheme, a primitive whose isset bit is clear is left out here.
      BitSet optionals = new BitSet();
      if (struct.isSetLabelid()) {
        optionals.set(0);
      }
      if (struct.isSetLablename()) {
        optionals.set(1);
      }
      if (struct.isSetLogo()) {
        optionals.set(2);
      }
      if (struct.isSetBackground()) {
        optionals.set(3);
      }
      if (struct.isSetIntroduction()) {
        optionals.set(4);
      }
      if (struct.isSetFanscount()) {
        optionals.set(5);
      }
      if (struct.isSetItemcount()) {
        optionals.set(6);
      }
      if (struct.isSetHost()) {
        optionals.set(7);
      }
      if (struct.isSetOfficial()) {
        optionals.set(8);
      }
      if (struct.isSetLabeltype()) {
        optionals.set(9);
      }
      if (struct.isSetAttention()) {
        optionals.set(10);
      }
      // Writes exactly 11 bits. Example: with only labelid and host set, bits 0 and 7 are written,
      // followed by one i64 and one string.
      oprot.writeBitSet(optionals, 11);
      // Values follow in the same order as the mask bits, and each is written only when its bit
      // was set above.
      if (struct.isSetLabelid()) {
        oprot.writeI64(struct.labelid);
      }
      if (struct.isSetLablename()) {
        oprot.writeString(struct.lablename);
      }
      if (struct.isSetLogo()) {
        oprot.writeString(struct.logo);
      }
      if (struct.isSetBackground()) {
        oprot.writeString(struct.background);
      }
      if (struct.isSetIntroduction()) {
        oprot.writeString(struct.introduction);
      }
      if (struct.isSetFanscount()) {
        oprot.writeI64(struct.fanscount);
      }
      if (struct.isSetItemcount()) {
        oprot.writeI64(struct.itemcount);
      }
      if (struct.isSetHost()) {
        oprot.writeString(struct.host);
      }
      if (struct.isSetOfficial()) {
        oprot.writeBool(struct.official);
      }
      if (struct.isSetLabeltype()) {
        oprot.writeI32(struct.labeltype);
      }
      if (struct.isSetAttention()) {
        oprot.writeBool(struct.attention);
      }
    }

    @Override
    public void read(TProtocol prot, SnapLabelDetail struct) throws TException {
      // Same cast as in write; this scheme is only reached for a protocol reporting TupleScheme.
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Must read the same 11 bits the writer wrote; the mask decides which values follow, so a
      // mismatch would misalign every later read.
      BitSet incoming = iprot.readBitSet(11);
      // A field whose bit is clear is not touched, so it keeps any value the instance already had.
      if (incoming.get(0)) {
        struct.labelid = iprot.readI64();
        struct.setLabelidIsSet(true);
      }
      if (incoming.get(1)) {
        struct.lablename = iprot.readString();
        struct.setLablenameIsSet(true);
      }
      if (incoming.get(2)) {
        struct.logo = iprot.readString();
        struct.setLogoIsSet(true);
      }
      if (incoming.get(3)) {
        struct.background = iprot.readString();
        struct.setBackgroundIsSet(true);
      }
      if (incoming.get(4)) {
        struct.introduction = iprot.readString();
        struct.setIntroductionIsSet(true);
      }
      if (incoming.get(5)) {
        struct.fanscount = iprot.readI64();
        struct.setFanscountIsSet(true);
      }
      if (incoming.get(6)) {
        struct.itemcount = iprot.readI64();
        struct.setItemcountIsSet(true);
      }
      if (incoming.get(7)) {
        struct.host = iprot.readString();
        struct.setHostIsSet(true);
      }
      if (incoming.get(8)) {
        struct.official = iprot.readBool();
        struct.setOfficialIsSet(true);
      }
      if (incoming.get(9)) {
        struct.labeltype = iprot.readI32();
        struct.setLabeltypeIsSet(true);
      }
      // Last field; the tuple encoding has no stop marker, so reading ends after the value for the
      // mask's final bit.
      if (incoming.get(10)) {
        struct.attention = iprot.readBool();
        struct.setAttentionIsSet(true);
      }
    }
  }

}
