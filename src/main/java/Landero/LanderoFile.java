package Landero;

import java.io.FileOutputStream;
import java.io.IOException;

//Текстовый файл COMTRADE (.cfg, .dat)
public class LanderoFile {

	private FileOutputStream m_File = null;

	public LanderoFile(String sPath) {
		try {
			m_File = new FileOutputStream(sPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void WriteFile(String sText) {
		try {
			m_File.write(sText.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void CloseFile() {
		try {
			m_File.flush();
			m_File.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
