package Landero;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//Запись события из файла .DB (100 байт)
public class ShortEvent {

	public byte[] bIndex = new byte[4];
	public byte[] bUid = new byte[4];
	public byte[] bTimeVal = new byte[8];
	public byte[] bTimeQual = new byte[4];
	public byte[] bFlag = new byte[4];
	public byte[] bDblValue = new byte[8];
	public byte[] bIntValue = new byte[4];
	public byte[] bEventDescr = new byte[64];

	public long GetIndex() {
		return ByteBuffer.wrap(bIndex).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
	}

	public long GetIntValue() {
		return ByteBuffer.wrap(bIntValue).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	public double GetDoubleValue() {
		return ByteBuffer.wrap(bDblValue).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	}
}
