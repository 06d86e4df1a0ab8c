/*
 * StockObject holds one row of a stock list, either a category or a stock item, as set by
 * typeObject, together with its display flags, its prices and pack data, and three parallel sets
 * of transaction values. The _byForm accessors pick one of the three sets from a form number.
 * writeToParcel and readFromParcel move every field through a Parcel in one fixed order, and
 * CREATOR uses that order to rebuild instances. The static getStockPrice resolves a price for a
 * POS and stock item by trying, in turn, a special price, a category price list, a POS price list
 * and finally a caller-supplied base price.
 */
package com.quanolin.android.mobilesop.stock;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolin.android.mobilesop.db.DBMain;

public class StockObject  implements Parcelable {
	
	/**
	 * The public constructor starts these flags as collapsed false, visible true and canChange
	 * true; in a parcel each is written as the int 1 or 0.
	 */
	private boolean collapsed;
	private boolean visible;
	private boolean canChange;
	private int typeObject;
	/**
	 * Trimmed once in the public constructor and returned unchanged by getParent.
	 */
	private String idParent;
	private String id;
	private String code;
	private String desc;
	private String analcode;		
	/**
	 * Each price is paired with a String id (vatid, priceid, price2id, price3id); the constructor
	 * starts the ids as empty strings and the numbers at 0.
	 */
	private String vatid;
	private double vatvalue;
	private double price;
	private String priceid;
	private double price2;
	private String price2id;
	private double price3;
	private String price3id;
	private double qty;
	private double factqty;
	private String packdesc;
	private double packsize;
	/**
	 * Starts as the string "0", not as an empty string like the other text fields.
	 */
	private String units;
	private String type;		
	/**
	 * First of three parallel transaction sets (no suffix, suffix 2, suffix 3), each with
	 * quantity, price, price id, total, VAT and discount; the _byForm methods map form 3 to the
	 * suffix-3 set, form 2 to the suffix-2 set and any other value to this one.
	 */
	private double trans_qty;
	private double trans_price;
	private String trans_priceid;
	private double trans_total;
	private double trans_vat;
	private double trans_discount;
	private double trans_qty2;
	private double trans_price2;
	private String trans_priceid2;
	private double trans_total2;
	private double trans_vat2;
	private double trans_discount2;
	private double trans_qty3;
	private double trans_price3;
	private String trans_priceid3;
	private double trans_total3;
	private double trans_vat3;
	private double trans_discount3;
	
	/**
	 * Values the class defines for typeObject, which getObjectType returns.
	 */
	public final static int TYPE_CATEGORY = 0;
	public final static int TYPE_STOCK_DATA = 1;    
	
	/**
	 * Every String argument is trimmed, so passing null for any of them throws
	 * NullPointerException; all other fields get the defaults set below, and only these arguments
	 * and the later setters change them.
	 */
	public StockObject(int typeObject, String idParent, String id,
			String code, String desc, String analcode) {
		
		this.typeObject = typeObject;
		this.idParent = idParent.trim();
		this.id = id.trim();
		this.code = code.trim();
		this.desc = desc.trim();
		this.analcode = analcode.trim();		
		
		collapsed = false;
		visible = true;
		canChange = true;
		
		vatid = "";
		vatvalue = 0;
		price = 0;
		priceid = "";
		price2 = 0;
		price2id = "";
		price3 = 0;
		price3id = "";
		qty = 0;
		factqty = 0;
		packdesc = "";
		packsize = 0;
		units = "0";
		type = "";	
		
		// All three transaction sets start at zero with empty price ids, so an item reads as not
		// yet in any transaction until a setter fills one set.
		trans_qty = 0;
		trans_price = 0;
		trans_priceid = "";
		trans_total = 0;
		trans_vat = 0;
		trans_discount = 0; 
		trans_qty2 = 0;
		trans_price2 = 0;
		trans_priceid2 = "";
		trans_total2 = 0;
		trans_vat2 = 0;
		trans_discount2 = 0;
		trans_qty3 = 0;
		trans_price3 = 0;
		trans_priceid3 = "";
		trans_total3 = 0;
		trans_vat3 = 0;
		trans_discount3 = 0;
		
	}
	
	/**
	 * Android calls createFromParcel to rebuild an object from the data written by writeToParcel,
	 * and newArray to size arrays of these objects.
	 */
	public static final Parcelable.Creator CREATOR =
		    new Parcelable.Creator() {

		        public StockObject createFromParcel(
		                Parcel in) {
		            return new StockObject(in);
		        }

		        public StockObject[] newArray(
		                int size) {
		            return new StockObject[size];
		        }
		    };

	//Restoring the object from a parcel
	public StockObject(Parcel in) {
		// This path bypasses the public constructor, so strings are not trimmed here; each field
		// takes exactly the value that was written.
		this.readFromParcel(in);
	}
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	//writing the fields to be parsed
	@Override
	public void writeToParcel(Parcel dest, int flag) {

		// The write order is a contract with readFromParcel: a Parcel has no field names, so a
		// field added, removed or moved here must change at the same position there, or every
		// later value is read into the wrong field.
		dest.writeInt(typeObject);
		dest.writeString(idParent);		
		dest.writeString(id);				
		dest.writeString(code);
		dest.writeString(desc);		
		dest.writeString(analcode);		
		// Booleans go in as ints because they are written with writeInt; readFromParcel turns them
		// back by comparing with 1.
		dest.writeInt(collapsed ? 1 : 0);
		dest.writeInt(visible ? 1 : 0);
		dest.writeInt(canChange ? 1 : 0);
				
		dest.writeString(vatid);
		dest.writeDouble(vatvalue);
		dest.writeDouble(price);
		dest.writeString(priceid);
		dest.writeDouble(price2);
		dest.writeString(price2id);
		dest.writeDouble(price3);
		dest.writeString(price3id);
		dest.writeDouble(qty);
		dest.writeDouble(factqty);
		dest.writeString(packdesc);
		dest.writeDouble(packsize);
		dest.writeString(units);
		dest.writeString(type);
		// The three transaction sets are written in full, so a parcelled copy keeps quantities and
		// totals for all forms, not only the form in use.
		dest.writeDouble(trans_qty);
		dest.writeDouble(trans_price);
		dest.writeString(trans_priceid);
		dest.writeDouble(trans_total);
		dest.writeDouble(trans_vat);
		dest.writeDouble(trans_discount); 
		dest.writeDouble(trans_qty2);
		dest.writeDouble(trans_price2);
		dest.writeString(trans_priceid2);
		dest.writeDouble(trans_total2);
		dest.writeDouble(trans_vat2);
		dest.writeDouble(trans_discount2);
		dest.writeDouble(trans_qty3);
		dest.writeDouble(trans_price3);
		dest.writeString(trans_priceid3);
		dest.writeDouble(trans_total3);
		dest.writeDouble(trans_vat3);
		dest.writeDouble(trans_discount3);	
		
	}

	//reading the field
	private void readFromParcel(Parcel in) {

		// Each read mirrors the matching write in writeToParcel, in the same order and with the
		// same type.
		typeObject = in.readInt();
		idParent = in.readString();
		id = in.readString();
		code = in.readString();
		desc = in.readString();		
		analcode = in.readString();		
		// Only the int 1 restores true; any other value reads as false.
		collapsed = in.readInt() == 1;
		visible = in.readInt() == 1;
		canChange = in.readInt() == 1;
	    vatid = in.readString();
		vatvalue = in.readDouble();
		price = in.readDouble();
		priceid = in.readString();
		price2 = in.readDouble();
		price2id = in.readString();
		price3 = in.readDouble();
		price3id = in.readString();
		qty = in.readDouble();
		factqty = in.readDouble();
		packdesc = in.readString();
		packsize = in.readDouble();
		units = in.readString();
		type = in.readString();		
		trans_qty = in.readDouble();
		trans_price = in.readDouble();
		trans_priceid = in.readString();
		trans_total = in.readDouble();
		trans_vat = in.readDouble();
		trans_discount = in.readDouble();
		trans_qty2 = in.readDouble();
		trans_price2 = in.readDouble();
		trans_priceid2 = in.readString();
		trans_total2 = in.readDouble();
		trans_vat2 = in.readDouble();
		trans_discount2 = in.readDouble(); 
		trans_qty3 = in.readDouble();
		trans_price3 = in.readDouble();
		trans_priceid3 = in.readString();
		trans_total3 = in.readDouble();
		trans_vat3 = in.readDouble();
		trans_discount3 = in.readDouble(); 
		
	}	

	/**
	 * Identity fields have getters only, so after construction they change only when an object is
	 * rebuilt from a parcel.
	 */
	public int getObjectType() {return typeObject;}
	public String getId() {return id;}
	public String getCode() {return code;}
	public String getDesc() {return desc;}
	public String getAnalCode() {return analcode;}	
	
	public String getVatId() {return vatid;}
	/**
	 * Setters store values as given, without the trimming the constructor applies to its strings.
	 */
	public void setVatId(String vatid) {this.vatid = vatid;}
	
	public double getVatValue() {return vatvalue;}
	public void setVatValue(double vatvalue) {this.vatvalue = vatvalue;}
	
	public double getPrice() {return price;}
	public void setPrice(double price) {this.price = price;}
	
	public String getPriceId() {return priceid;}
	public void setPriceId(String priceid) {this.priceid = priceid;}
	
	public double getPrice2() {return price2;}
	public void setPrice2(double price) {this.price2 = price;}
	
	public String getPrice2Id() {return price2id;}
	public void setPrice2Id(String priceid) {this.price2id = priceid;}

	public double getPrice3() {return price3;}
	public void setPrice3(double price) {this.price3 = price;}

	public String getPrice3Id() {return price3id;}
	public void setPrice3Id(String priceid) {this.price3id = priceid;}
	
	public double getQty() {return qty;}
	public void setQty(double qty) {this.qty = qty;}
	
	public double getFactQty() {return factqty;}
	public void setFactQty(double factqty) {this.factqty = factqty;}
	
	public String getPackDesc() {return packdesc;}
	public void setPackDesc(String packdesc) {this.packdesc = packdesc;}
	
	public double getPackSize() {return packsize;}
	public void setPackSize(double packsize) {this.packsize = packsize;}
	
	public String getUnits() {return units;}
	public void setUnits(String units) {this.units = units;}
	
	public String getType() {return type;}
	public void setType(String type) {this.type = type;}
		
    public double getTransQty() {return trans_qty;}
    public void setTransQty(double trans_qty) {this.trans_qty = trans_qty;}
    
    public double getTransPrice() {return trans_price;}
    public void setTransPrice(double trans_price) {this.trans_price = trans_price;}

    public String getTransPriceId() {return trans_priceid;}
    public void setTransPriceId(String trans_priceid) {this.trans_priceid = trans_priceid;}
    
    public double getTransTotal() {return trans_total;}
    public void setTransTotal(double trans_total) {this.trans_total = trans_total;}

    public double getTransVat() {return trans_vat;}
    public void setTransVat(double trans_vat)  {this.trans_vat = trans_vat;}
    
    public double getTransDiscount() {return trans_discount;}
    public void setTransDiscount(double trans_discount) {this.trans_discount = trans_discount;}
        
    public double getTransQty2() {return trans_qty2;}
    public void setTransQty2(double trans_qty) {this.trans_qty2 = trans_qty;}
    
    public double getTransPrice2() {return trans_price2;}
    public void setTransPrice2(double trans_price) {this.trans_price2 = trans_price;}

    public String getTransPriceId2() {return trans_priceid2;}
    public void setTransPriceId2(String trans_priceid) {this.trans_priceid2 = trans_priceid;}
    
    public double getTransTotal2() {return trans_total2;}
    public void setTransTotal2(double trans_total) {this.trans_total2 = trans_total;}

    public double getTransVat2() {return trans_vat2;}
    public void setTransVat2(double trans_vat)  {this.trans_vat2 = trans_vat;}
    
    public double getTransDiscount2() {return trans_discount2;}
    public void setTransDiscount2(double trans_discount) {this.trans_discount2 = trans_discount;}
    
    public double getTransQty3() {return trans_qty3;}
    public void setTransQty3(double trans_qty) {this.trans_qty3 = trans_qty;}
    
    public double getTransPrice3() {return trans_price3;}
    public void setTransPrice3(double trans_price) {this.trans_price3 = trans_price;}

    public String getTransPriceId3() {return trans_priceid3;}
    public void setTransPriceId3(String trans_priceid) {this.trans_priceid3 = trans_priceid;}
    
    public double getTransTotal3() {return trans_total3;}
    public void setTransTotal3(double trans_total) {this.trans_total3 = trans_total;}

    public double getTransVat3() {return trans_vat3;}
    public void setTransVat3(double trans_vat)  {this.trans_vat3 = trans_vat;}
    
    public double getTransDiscount3() {return trans_discount3;}
    public void setTransDiscount3(double trans_discount) {this.trans_discount3 = trans_discount;}
    
    /**
     * Selects the quantity set by form: 3 gives trans_qty3, 2 gives trans_qty2, and any other
     * value, such as 1, 0 or 4, falls through to trans_qty.
     */
    public double getTransQty_byForm(int form) {
    	if (form == 3) {
    		return trans_qty3;    		
    	} else if (form == 2) {
    		return trans_qty2;
    	} else {
    		return trans_qty;
    	}
    }

    /**
     * Writes into the set chosen by the same mapping as getTransQty_byForm, so a form of 4 changes
     * trans_qty.
     */
    public void setTransQty_byForm(double trans_qty, int form) {
    	if (form == 3) {
    		this.trans_qty3 = trans_qty;
    	} else if (form == 2) {
    		this.trans_qty2 = trans_qty;
    	} else {
    		this.trans_qty = trans_qty;
    	}
    }	    

    /**
     * Same form mapping as the quantity accessors; a caller reading with one form and writing with
     * another touches different sets.
     */
    public double getTransPrice_byForm(int form) {
    	if (form == 3) {
    		return trans_price3;    		
    	} else if (form == 2) {
    		return trans_price2;
    	} else {
    		return trans_price;
    	}
    }

    public void setTransPrice_byForm(double trans_price, int form) {
    	if (form == 3) {
    		this.trans_price3 = trans_price;
    	} else if (form == 2) {
    		this.trans_price2 = trans_price;
    	} else {
    		this.trans_price = trans_price; 
    	}
    }	    

    /**
     * Form 3 and form 2 pick their own price id; every other form returns trans_priceid.
     */
    public String getTransPriceId_byForm(int form) {
    	if (form == 3) {
    		return trans_priceid3;    		
    	} else if (form == 2) {
    		return trans_priceid2;
    	} else {
    		return trans_priceid;
    	}
    }

    public void setTransPriceId_byForm(String trans_priceid, int form) {
    	if (form == 3) {
    		this.trans_priceid3 = trans_priceid;
    	} else if (form == 2) {
    		this.trans_priceid2 = trans_priceid;
    	} else {
    		this.trans_priceid = trans_priceid; 
    	}
    }	    

    /**
     * Totals follow the same three-way mapping, and nothing here recomputes a total from quantity
     * and price.
     */
    public double getTransTotal_byForm(int form) {
    	if (form == 3) {
    		return trans_total3;    		
    	} else if (form == 2) {
    		return trans_total2;
    	} else {
    		return trans_total;
    	}
    }

    public void setTransTotal_byForm(double trans_total, int form) {
    	if (form == 3) {
    		this.trans_total3 = trans_total;
    	} else if (form == 2) {
    		this.trans_total2 = trans_total;
    	} else {
    		this.trans_total = trans_total; 
    	}
    }	    

    /**
     * VAT amounts follow the same mapping; no setter here updates VAT when another value in its
     * set changes.
     */
    public double getTransVat_byForm(int form) {
    	if (form == 3) {
    		return trans_vat3;    		
    	} else if (form == 2) {
    		return trans_vat2;
    	} else {
    		return trans_vat;
    	}
    }

    public void setTransVat_byForm(double trans_vat, int form) {
    	if (form == 3) {
    		this.trans_vat3 = trans_vat;
    	} else if (form == 2) {
    		this.trans_vat2 = trans_vat;
    	} else {
    		this.trans_vat = trans_vat; 
    	}
    }	    

    /**
     * Discounts follow the same mapping, defaulting to the unsuffixed field for any form other
     * than 2 or 3.
     */
    public double getTransDiscount_byForm(int form) {
    	if (form == 3) {
    		return trans_discount3;    		
    	} else if (form == 2) {
    		return trans_discount2;
    	} else {
    		return trans_discount;
    	}
    }

    public void setTransDiscount_byForm(double trans_discount, int form) {
    	if (form == 3) {
    		this.trans_discount3 = trans_discount;
    	} else if (form == 2) {
    		this.trans_discount2 = trans_discount;
    	} else {
    		this.trans_discount = trans_discount; 
    	}
    }	   
    	    
    public String getParent() {return idParent;}
    
    /**
     * Plain accessors for the display flags; nothing in this class changes them except these
     * setters and parcel restore.
     */
    public boolean isVisible() {return visible;}
    public boolean isCollapsed() {return collapsed;}
    public void setVisible(boolean visible) {this.visible = visible;}
    public void setCollapsed(boolean collapsed) {this.collapsed = collapsed;}   
    
    public boolean isCanChange() {return canChange;};
    public void setCanChange(boolean canChange) {this.canChange = canChange;}

	/**
	 * The form picks the tables: form 2 queries stock_spec_price_f2 and the other _f2 tables,
	 * while form 1 or less uses the unsuffixed names. Unlike the _byForm accessors, a form above
	 * 3, such as 4, is not folded into a default but builds names like stock_spec_price_f4. The
	 * price-list values table is shared by all forms.
	 */
	public static double getStockPrice(DBMain mDataBase, String posId, String stockId, String categoryId, double baseprice, int form) {
		
		// One cursor variable is reused for each query and closed before the next one is assigned.
		Cursor cursorPrice;
		
		// A non-empty priceId, not the price, marks that a row was found, so a stored price of 0
		// still counts as found.
		String priceId = "";
		double price = 0;
		
		// quotes inside values are doubled so they stay inside the SQL string literals
		if (form > 1) {
			cursorPrice = mDataBase.querySQL("SELECT id, price FROM stock_spec_price_f" + String.valueOf(form) + " WHERE posid = '" + posId.trim().replace("'", "''") + "' AND stockid = '" + stockId.trim().replace("'", "''") + "'");		
		} else {
			cursorPrice = mDataBase.querySQL("SELECT id, price FROM stock_spec_price WHERE posid = '" + posId.trim().replace("'", "''") + "' AND stockid = '" + stockId.trim().replace("'", "''") + "'");
		}
		// When several rows match, only the first one the cursor returns is used.
		if ((cursorPrice.getCount() > 0) && (cursorPrice.moveToFirst())) {
			priceId = cursorPrice.getString(cursorPrice.getColumnIndex("id"));
			price = cursorPrice.getDouble(cursorPrice.getColumnIndex("price"));						
		}
		cursorPrice.close();	
		// The price-list steps run only when no special price id was found for this POS and stock
		// item.
		if (priceId.trim().length() == 0) {
			String priceListId = "";
			if (form > 1) {
				// First looks for a price list tied to this POS and the item's category.
				cursorPrice = mDataBase.querySQL("SELECT id, pricelistid FROM stock_price_lists_category_f" + String.valueOf(form) + " WHERE posid = '" + posId.trim().replace("'", "''") + "' AND categoryid = '" + categoryId.trim().replace("'", "''") + "'");
			} else {
				cursorPrice = mDataBase.querySQL("SELECT id, pricelistid FROM stock_price_lists_category WHERE posid = '" + posId.trim().replace("'", "''") + "' AND categoryid = '" + categoryId.trim().replace("'", "''") + "'");
			}
			if ((cursorPrice.getCount() > 0) && (cursorPrice.moveToFirst())) {
				priceListId = cursorPrice.getString(cursorPrice.getColumnIndex("pricelistid"));
			}
			cursorPrice.close();	
			// With no category-level list, falls back to a price list assigned to the POS as a
			// whole.
			if (priceListId.trim().length() == 0) {
				if (form > 1) {
					cursorPrice = mDataBase.querySQL("SELECT id, pricelistid FROM stock_price_lists_poses_f" + String.valueOf(form) + " WHERE posid = '" + posId.trim().replace("'", "''") + "'");
				} else {
					cursorPrice = mDataBase.querySQL("SELECT id, pricelistid FROM stock_price_lists_poses WHERE posid = '" + posId.trim().replace("'", "''") + "'");
				}
				if ((cursorPrice.getCount() > 0) && (cursorPrice.moveToFirst())) {
					priceListId = cursorPrice.getString(cursorPrice.getColumnIndex("pricelistid"));
				}
				cursorPrice.close();
			}
			// With a list found at either level, takes the item's price from that list's values.
			if (priceListId.trim().length() > 0) {	
				cursorPrice = mDataBase.querySQL("SELECT id, price FROM stock_price_list_values WHERE pricelistid = '" + priceListId.trim().replace("'", "''") + "' AND stockid = '" + stockId.trim().replace("'", "''") + "'");		
				if ((cursorPrice.getCount() > 0) && (cursorPrice.moveToFirst())) {
					priceId = cursorPrice.getString(cursorPrice.getColumnIndex("id"));
					price = cursorPrice.getDouble(cursorPrice.getColumnIndex("price"));			
				}
				cursorPrice.close();
			}
		}
		// Example: no special price, a category list that has no row for this stock item, so
		// priceId stays empty and baseprice is returned. If a row was found at any step its price
		// is kept, even when it is 0.
		if (priceId.trim().length() == 0) {
			price = baseprice;						
		}					
		return price;
		
	}     	
	    	
    	   
}
