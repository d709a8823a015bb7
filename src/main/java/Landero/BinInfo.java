package Landero;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//Контейнер файла .BIN: заголовок (номер контейнера) и по 256 отсчётов каналов
public class BinInfo {

	public byte[] bHeader = new byte[4];
	public byte[] bIa = new byte[512];
	public byte[] bIb = new byte[512];
	public byte[] bIc = new byte[512];
	public byte[] bUa = new byte[512];
	public byte[] bUb = new byte[512];
	public byte[] bUc = new byte[512];

	//номер контейнера
	public long GetContainerIndex() {
		return ByteBuffer.wrap(bHeader).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
	}

	//отсчёт со знаком из младшего и старшего байтов
	public short MakeWord(byte bLow, byte bHigh) {
		return (short) ((bLow & 0xFF) | (bHigh << 8));
	}
}
