/*
 * Plain holder for the fields of a parsed HSM reply: CVV, key bytes and their hex text, offset,
 * response code and a count of significant offset digits, each set and read through a matching
 * accessor with no checks.
 */
package com.i2c.hsm;

public class HSMResponse {

	private String CVV;
	private byte[] key;
	private String keyAsHexString;
    private String offset  = null;
    private String responseCode = null;
    /**
     * Stays 0 until setSignificantOffsetDigits is called, while the string fields start as null.
     */
    private int    significantOffsetDigits;
    
	public String getCVV() {
		return CVV;
	}

    /**
     * Returns the same stored value as getCVV; there is no separate CVV2 field.
     */
    public String getCVV2(){
        return getCVV();  
    } 
	public byte[] getKey() {
		return key;
	}
	public String getKeyAsHexString() {
		return keyAsHexString;
	}
    public String getOffset() {
        return offset;
    }
    public String getResponseCode() {
        return responseCode;
    }
    public int getSignificantOffsetDigits() {
        return significantOffsetDigits;
    }
	
    public void setCVV(String cvv) {
        CVV = cvv;
    }
	
	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setKeyAsHexString(String keyAsHexString) {
		this.keyAsHexString = keyAsHexString;
	}
    public void setOffset(String offset) {
        this.offset = offset;
    }
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }
    public void setSignificantOffsetDigits(int significantOffsetDigits) {
        this.significantOffsetDigits = significantOffsetDigits;
    }
}
