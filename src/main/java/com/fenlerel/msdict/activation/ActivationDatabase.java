package com.fenlerel.msdict.activation;

import com.fenlerel.IntRef;

import java.util.Vector;

/**
 * The legacy offline-code database: one entry per product (three code bytes)
 * with the activation code issued for it. It is only read; a code is accepted
 * when every field it decodes to agrees with the product, the flag and this device.
 */
public abstract class ActivationDatabase {

	Vector<DatabaseEntry> entries = null;
	private short flag;
	private short codeFirst;
	private short codeSecond;
	private short codeThird;
	private DatabaseEntry selected = null;

	abstract void loadDatabase();
	abstract void saveDatabase();
	abstract boolean matchesCode(int code);
	public abstract String getDeviceId();

	public void init(short flag, short trialDays)
	{
		this.flag = flag;
		loadDatabase();
	}

	public void setCodes(short codeFirst, short codeSecond, short codeThird)
	{
		this.codeFirst = codeFirst;
		this.codeSecond = codeSecond;
		this.codeThird = codeThird;
	}

	// select the entry stored for the codes set
	public void commit()
	{
		selected = null;
		if (entries == null)
			return;
		for (int i = 0; i < entries.size(); ++i)
		{
			DatabaseEntry entry = entries.elementAt(i);
			if (entry != null && entry.byte0 == (codeFirst & 0xFF)
					&& entry.byte1 == (codeSecond & 0xFF) && entry.byte2 == (codeThird & 0xFF))
				selected = entry;
		}
	}

	public boolean hasCode()
	{
		if (selected == null)
			return false;
		IntRef serial = new IntRef();
		IntRef signature = new IntRef();
		IntRef first = new IntRef();
		IntRef second = new IntRef();
		IntRef product = new IntRef();
		if (!DeviceCodeUtil.decodeFields(selected.code, serial, signature, first, second, product))
			return false;
		return signature.value == flag
				&& first.value == (codeFirst & 0xF)
				&& second.value == (codeSecond & 0xF)
				&& matchesCode(product.value);
	}

	public FourByteId getId()
	{
		return selected == null ? null : selected.code;
	}
}
