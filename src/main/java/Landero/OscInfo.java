package Landero;

import java.util.Calendar;
import java.util.Vector;

//Параметры осциллограммы из файла .OSC
public class OscInfo {

	public int nContCount = 0;		//количество контейнеров в файле .BIN
	public int nTimeStep = 0;		//шаг АЦП, нс
	public Calendar clTimeBegin = null;
	public Calendar clTimeStart = null;

	//калибровочные коэффициенты каналов Ia, Ib, Ic, Ua, Ub, Uc
	public float fCalib1 = 0f;
	public float fCalib2 = 0f;
	public float fCalib3 = 0f;
	public float fCalib4 = 0f;
	public float fCalib5 = 0f;
	public float fCalib6 = 0f;

	//коэффициенты трансформации каналов Ia, Ib, Ic, Ua, Ub, Uc
	public float fCt1 = 0f;
	public float fCt2 = 0f;
	public float fCt3 = 0f;
	public float fCt4 = 0f;
	public float fCt5 = 0f;
	public float fCt6 = 0f;

	//аналоговые каналы (ТИТ)
	public Vector<String> vChanTitNames = new Vector<String>();
	public Vector<String> vChanTitFullNames = new Vector<String>();
	//дискретные каналы (ТС)
	public Vector<String> vChanTsNames = new Vector<String>();
	public Vector<String> vChanTsFullNames = new Vector<String>();
}
