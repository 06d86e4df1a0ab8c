package com.quanolin.android.mobilesop.task;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolin.android.mobilesop.R;

/**
 * One node of the task tree: a category, attribute or task as set by the TYPE_* constants in
 * typeObject, plus the TRE value fields shown and edited for it.
 */
public class TaskObject implements Parcelable {

	/* ---- Constants ---- */
	public static final int TYPE_CATEGORY = 0;
	public static final int TYPE_DATA_ATTR = 1;
	public static final int TYPE_DATA_TASK = 2;

	/* ---- Fields ---- */
	private int typeObject;
	private String idParent;
	private String id;
	private String code;
	private String desc;
	private String value;
	private String type;
	private boolean collapsed;
	private boolean visible;
	private double price;
	private double qty;
	private String packdesc;
	private double packsize;
	private double units;
	private String usedefault;
	private int state;
	private String date;
	private String time;
	private String note;
	private int dparamset;
	private String prmcode;
	private double numval1;
	private double numval2;
	private double numval3;
	private double numval4;
	private double numval5;
	private String strval1;
	private String strval2;
	private String strval3;
	private String strval4;
	private String strval5;
	private String descval1;
	private String descval2;
	private String descval3;
	private String descval4;
	private String descval5;
	private double factor;
	private String formula;
	private String format;
	private double calculatedvalue;

	/**
	 * None of the six string arguments may be null, since each is trimmed here. Every other string
	 * starts as "" rather than null so formValue can call length() and trim() on them.
	 */
	public TaskObject(int typeobj, String idpar, String idobj, String code,
			String desc, String value, String type) {
		super();

		this.typeObject = typeobj;
		this.idParent = idpar.trim();
		this.id = idobj.trim();
		this.code = code.trim();
		this.desc = desc.trim();
		this.value = value.trim();
		this.type = type.trim();

		// reset TRE vals
		this.collapsed = false;
		this.visible = true;
		this.price = 0;
		this.qty = 0;
		this.packdesc = "";
		this.packsize = 0;
		this.units = 0;
		this.usedefault = "";
		this.state = 0;
		this.date = "";
		this.time = "";
		this.note = "";
		this.dparamset = 0;
		this.prmcode = "";
		this.numval1 = 0;
		this.numval2 = 0;
		this.numval3 = 0;
		this.numval4 = 0;
		this.numval5 = 0;
		this.strval1 = "";
		this.strval2 = "";
		this.strval3 = "";
		this.strval4 = "";
		this.strval5 = "";
		this.descval1 = "";
		this.descval2 = "";
		this.descval3 = "";
		this.descval4 = "";
		this.descval5 = "";
		this.factor = 0;
		this.formula = "";
		this.format = "";
		this.calculatedvalue = 0;
	}

	/**
	 * Rebuilds an instance from a parcel, so it depends on readFromParcel matching writeToParcel
	 * exactly.
	 */
	public TaskObject(Parcel in) {
		readFromParcel(in);
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(typeObject);
		dest.writeString(idParent);
		dest.writeString(id);
		dest.writeString(code);
		dest.writeString(desc);
		dest.writeString(value);
		dest.writeString(type);
		// Parcel has no boolean write here, so true is sent as 1 and false as 0.
		dest.writeInt(collapsed ? 1 : 0);
		dest.writeInt(visible ? 1 : 0);
		dest.writeDouble(price);
		dest.writeDouble(qty);
		dest.writeString(packdesc);
		dest.writeDouble(packsize);
		dest.writeDouble(units);
		dest.writeString(usedefault);
		dest.writeInt(state);
		dest.writeString(date);
		dest.writeString(time);
		dest.writeString(note);
		dest.writeInt(dparamset);
		dest.writeString(prmcode);
		dest.writeString(descval1);
		dest.writeString(descval2);
		dest.writeString(descval3);
		dest.writeString(descval4);
		dest.writeString(descval5);
		dest.writeDouble(this.numval1);
		dest.writeDouble(this.numval2);
		dest.writeDouble(this.numval3);
		dest.writeDouble(this.numval4);
		dest.writeDouble(this.numval5);
		dest.writeString(strval1);
		dest.writeString(strval2);
		dest.writeString(strval3);
		dest.writeString(strval4);
		dest.writeString(strval5);
		dest.writeDouble(factor);
		dest.writeString(formula);
		dest.writeString(format);
		dest.writeDouble(calculatedvalue);
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild instances and arrays from a parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public TaskObject createFromParcel(Parcel in) {
			return new TaskObject(in);
		}

		public TaskObject[] newArray(int size) {
			return new TaskObject[size];
		}
	};

	/**
	 * Mirrors writeToParcel field for field. One read out of order or of the wrong type shifts
	 * every later value.
	 */
	private void readFromParcel(Parcel in) {
		typeObject = in.readInt();
		idParent = in.readString();
		id = in.readString();
		code = in.readString();
		desc = in.readString();
		value = in.readString();
		type = in.readString();
		// Only 1 reads back as true. Any other int gives false.
		collapsed = in.readInt() == 1;
		visible = in.readInt() == 1;
		price = in.readDouble();
		qty = in.readDouble();
		packdesc = in.readString();
		packsize = in.readDouble();
		units = in.readDouble();
		usedefault = in.readString();
		// Read as written, without the 0..2 clamp that setState applies.
		state = in.readInt();
		date = in.readString();
		time = in.readString();
		note = in.readString();
		dparamset = in.readInt();
		prmcode = in.readString();
		descval1 = in.readString();
		descval2 = in.readString();
		descval3 = in.readString();
		descval4 = in.readString();
		descval5 = in.readString();
		numval1 = in.readDouble();
		numval2 = in.readDouble();
		numval3 = in.readDouble();
		numval4 = in.readDouble();
		numval5 = in.readDouble();
		strval1 = in.readString();
		strval2 = in.readString();
		strval3 = in.readString();
		strval4 = in.readString();
		strval5 = in.readString();
		factor = in.readDouble();
		formula = in.readString();
		format = in.readString();
		calculatedvalue = in.readDouble();
	}

	/** Return object type */
	public int getObjectType() {
		return this.typeObject;
	}

	/** Return type code */
	public String getType() {
		return this.type;
	}

	public String getDesc() {
		return this.desc;
	}

	public String getPackDesc() {
		return packdesc;
	}

	public void setPackDesc(String packdesc) {
		this.packdesc = packdesc;
	}

	public double getPackSize() {
		return packsize;
	}

	public void setPackSize(double packsize) {
		this.packsize = packsize;
	}

	public double getUnits() {
		return units;
	}

	public void setUnits(double units) {
		this.units = units;
	}

	public String getUseDefault() {
		return usedefault;
	}

	public void setUseDefault(String usedefault) {
		this.usedefault = usedefault;
	}

	public String getId() {
		return this.id;
	}

	public String getCode() {
		return this.code;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public void setState(int state) {
		// States outside 0..2 are stored as 0. For example, setState(3) and setState(-1) both
		// leave 0.
		this.state = ((state < 0) || (state > 2)) ? 0 : state;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setDParamSet(int dparamset) {
		this.dparamset = dparamset;
	}

	public void setPrmCode(String prmcode) {
		this.prmcode = prmcode;
	}

	public void setNumVal(double numval) {
		this.numval1 = numval;
	}

	public void setNumVal2(double numval) {
		this.numval2 = numval;
	}

	public void setNumVal3(double numval) {
		this.numval3 = numval;
	}

	public void setNumVal4(double numval) {
		this.numval4 = numval;
	}

	public void setNumVal5(double numval) {
		this.numval5 = numval;
	}

	public void setStrVal(String strval) {
		this.strval1 = strval;
	}

	public void setStrVal2(String strval) {
		this.strval2 = strval;
	}

	public void setStrVal3(String strval) {
		this.strval3 = strval;
	}

	public void setStrVal4(String strval) {
		this.strval4 = strval;
	}

	public void setStrVal5(String strval) {
		this.strval5 = strval;
	}

	public void setDescVal(String descval) {
		this.descval1 = descval;
	}

	public void setDescVal2(String descval) {
		this.descval2 = descval;
	}

	public void setDescVal3(String descval) {
		this.descval3 = descval;
	}

	public void setDescVal4(String descval) {
		this.descval4 = descval;
	}

	public void setDescVal5(String descval) {
		this.descval5 = descval;
	}

	public double getPrice() {
		return this.price;
	}

	public double getQty() {
		return this.qty;
	}

	public int getState() {
		return this.state;
	}

	public String getDate() {
		return this.date;
	}

	public String getTime() {
		return this.time;
	}

	public String getNote() {
		return this.note;
	}

	public int getDParamSet() {
		return this.dparamset;
	}

	public String getPrmCode() {
		return this.prmcode;
	}

	/**
	 * Get NumVal field of TRE table
	 * 
	 * @return Value of NumVal field
	 */
	public double getNumVal() {
		return this.numval1;
	}

	/**
	 * Get NumVal2 field of TRE table
	 * 
	 * @return Value of NumVal2 field
	 */
	public double getNumVal2() {
		return this.numval2;
	}

	/**
	 * Get NumVal3 field of TRE table
	 * 
	 * @return Value of NumVal3 field
	 */
	public double getNumVal3() {
		return this.numval3;
	}

	/**
	 * Get NumVal4 field of TRE table
	 * 
	 * @return Value of NumVal4 field
	 */
	public double getNumVal4() {
		return this.numval4;
	}

	/**
	 * Get NumVal5 field of TRE table
	 * 
	 * @return Value of NumVal5 field
	 */
	public double getNumVal5() {
		return this.numval5;
	}

	/**
	 * Get StrVal field of TRE table
	 * 
	 * @return Value of StrVal field
	 */
	public String getStrVal() {
		return this.strval1;
	}

	/**
	 * Get StrVal2 field of TRE table
	 * 
	 * @return Value of StrVal2 field
	 */
	public String getStrVal2() {
		return this.strval2;
	}

	/**
	 * Get StrVal3 field of TRE table
	 * 
	 * @return Value of StrVal3 field
	 */
	public String getStrVal3() {
		return this.strval3;
	}

	/**
	 * Get StrVal4 field of TRE table
	 * 
	 * @return Value of StrVal4 field
	 */
	public String getStrVal4() {
		return this.strval4;
	}

	/**
	 * Get StrVal5 field of TRE table
	 * 
	 * @return Value of StrVal5 field
	 */
	public String getStrVal5() {
		return this.strval5;
	}

	/**
	 * Get DescVal field of TRE table
	 * 
	 * @return Value of DescVal field
	 */
	public String getDescVal() {
		return this.descval1;
	}

	/**
	 * Get DescVal2 field of TRE table
	 * 
	 * @return Value of DescVal2 field
	 */
	public String getDescVal2() {
		return this.descval2;
	}

	/**
	 * Get DescVal3 field of TRE table
	 * 
	 * @return Value of DescVal3 field
	 */
	public String getDescVal3() {
		return this.descval3;
	}

	/**
	 * Get DescVal4 field of TRE table
	 * 
	 * @return Value of DescVal4 field
	 */
	public String getDescVal4() {
		return this.descval4;
	}

	/**
	 * Get DescVal5 field of TRE table
	 * 
	 * @return Value of DescVal5 field
	 */
	public String getDescVal5() {
		return this.descval5;
	}

	// set/get factor
	public void setFactor(double factor) {
		this.factor = factor;
	}

	public double getFactor() {
		return this.factor;
	}

	// set/get formula
	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getFormula() {
		return this.formula;
	}

	// set/get format
	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return this.format;
	}

	// set/get calculated value
	public void setCalculatedValue(double calculatedvalue) {
		this.calculatedvalue = calculatedvalue;
	}

	public double getCalculatedValue() {
		return this.calculatedvalue;
	}

	/**
	 * Builds display text from the type code. Numbers use three decimals in the default locale, so
	 * 1.5 becomes "1.500" or "1,500". Unknown codes fall back to the note. The type, strval1,
	 * note, date and time fields must be non-null here.
	 */
	public String formValue(Context context) {
		StringBuilder tmpSB = new StringBuilder();

		// Number followed by strval1 in brackets only when strval1 is non-empty. For example, 2
		// and "kg" give "2.000 (kg)".
		if (this.type.equals("j")) {
			tmpSB.append(String.format("%.3f", this.numval1));
			if (this.strval1.length() > 0) {
				tmpSB.append(" (").append(this.strval1).append(")");
			}
		} else if (this.type.equals("c")) { // check type for simple-list item
			tmpSB.append(this.strval1);
		} else if (this.type.equals("C")) { // check type for multi-list item
			tmpSB.append(this.strval1);
		} else if (this.type.equals("s")) { // check type for task state
			// State indexes the taskState array. An index that is out of range yields "" through
			// getStringFromArray.
			tmpSB.append(this.getStringFromArray(context,
					R.array.taskState, this.state));
		} else if (this.type.equals("S")) { // check type for task qty
			tmpSB.append(String.format("%.3f", this.qty));
		} else if (this.type.equals("d")) { // check type for simple numeric
			tmpSB.append(String.format("%.3f", this.numval1));
		} else if (this.type.equals("D")) { // check type for double numeric
			tmpSB.append(String.format("%.3f", this.numval1));
		} else if (this.type.equals("b")) { // check type for boolean
			tmpSB.append(this.strval1);
		} else if (this.type.equals("B")) { // check type for boolean
			tmpSB.append(this.strval1);
		} else if (this.type.equals("p")) { // check type for state
			tmpSB.append(this.getStringFromArray(context,
					R.array.taskState, this.state));
		} else if (this.type.equals("P")) { // check type for task qty
			tmpSB.append(String.format("%.3f", this.qty));
		} else if (this.type.equals("a")) { // check type for date
			tmpSB.append(this.date);
		} else if (this.type.equals("A")) { // check type for date & time
			tmpSB.append(this.date).append(" ").append(this.time);
		} else if (this.type.equals("T")) { // check type for text
			tmpSB.append(this.note);
		} else { // default textual string
			return this.note;
		}

		// "T" and unknown codes already show the note as their body, so the note is appended only
		// for the other known types. A note that is only whitespace is skipped, but a non-blank
		// note is appended untrimmed.
		if (!this.type.equals("T")) { // check for appending note
			if (this.note.trim().length() > 0) {
				tmpSB.append(" (").append(this.note).append(")");
			}
		}
		return tmpSB.toString();
	}

	public String getParent() {
		return this.idParent;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setCollapsed(boolean isCollapsed) {
		this.collapsed = isCollapsed;
	}

	/**
	 * Returns "" when the array resource or the index is missing, because any exception is
	 * swallowed.
	 */
	public String getStringFromArray(Context context, final int arrayID,
			final int indx) {
		String[] bases;
		String s = "";
		try {
			bases = context.getResources().getStringArray(
					arrayID);
			s = bases[indx];
		} catch (Exception e) {
		}
		return s;
	}

}
