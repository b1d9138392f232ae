package com.i2c.hsm;

import com.i2c.hsm.util.CommonUtilities;
import com.i2c.hsm.util.Constants;
import com.i2c.hsm.util.LogLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Contains the HSM helper functions; it sends commands to the HSM over a socket and reads back the responses.
 */
public class HSMHandler {

	/** socket object to make socket connection**/
	private Socket socket                = null;
	
	/** input stream of the HSM socket **/
	private InputStream inputStream         = null;
	
	/** DPK index used by doEncrypt and doDecrypt **/
	private int key;
	
	/** output stream of the HSM socket **/
	private OutputStream outputStream         = null;
	
	static boolean readerStatus = false;
	
	private static HSMHandler handler=null;
	
	private static Hashtable hashTable=null;
		

	/**
	 * Prepares the log folder and opens a socket connection with the HSM
	 * at the given IP address and port
	 * 
	 * @param logFilePath path, where log files will stored
	 * @param ipAddress HSM IP address
	 * @param port HSM port
	 * @param key DPK index used by doEncrypt and doDecrypt
	 * 
	 * @throws IOException IOException
	 */
	public HSMHandler(String logFilePath,String ipAddress,int port,int key) throws IOException{
		try{
			this.key = key;

			if(logFilePath.endsWith(File.separatorChar+""))
				Constants.LOG_FILE_PATH = ""+logFilePath+Constants.LOG_FILE_FOLDER+File.separatorChar;
			else
				Constants.LOG_FILE_PATH = logFilePath+File.separatorChar+Constants.LOG_FILE_FOLDER +File.separatorChar;

			File logFile = new File(Constants.LOG_FILE_PATH);
			if(!logFile.exists())
				logFile.mkdirs();
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final Log File path --->"+logFilePath);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Loading HSM server port and IP from configuration file");
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Got HSM IP Address-->"+ipAddress+"<-- Got port-->"+port+"<--->");

			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"opening socket connection to HSM");

			if(ipAddress!=null && ipAddress.trim().length()>0)
				socket = new Socket(ipAddress.trim(),port);
			else{
				InetAddress inAddress=InetAddress.getLocalHost();
				String hostIp= inAddress.getHostAddress();
				System.out.println("ip is : "+hostIp);
				String message=hostIp+"\nUnable to connect to HSM under the following IP and Port \n\n IP: "+ipAddress+"\n Port: "+port+"\n\n Invalid Ip Address \n\n Please check the IP, Port or HSM is runing Properly";
				MailService mailService=new MailService();
				mailService.sendAdminEmail(message) ;
				throw new Exception("Invalid IP Address");
			}


			inputStream  = socket.getInputStream();
			outputStream = socket.getOutputStream();
		}catch(IOException ioe){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception IO in connecting to server-->"+ioe.getMessage());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Complete IO Exception in connecting to server-->"+ioe);
			
			InetAddress inAddress=InetAddress.getLocalHost();
			String hostIp= inAddress.getHostAddress();
			System.out.println("ip is : "+hostIp);
			String message=hostIp+"\nUnable to connect to HSM under the following IP and Port \n\n IP: "+ipAddress+"\n Port: "+port+"\n\n Invalid Ip Address or Port Number \n\n Please check the IP, Port or HSM is runing Properly";
			MailService mailService=new MailService();
			 mailService.sendAdminEmail(message) ;
			
			ioe.printStackTrace();
			throw new IOException("Invalid Ip Address or Port Number");
		}catch(Exception e){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception in loading server information-->"+e.getMessage());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Complete Exception in connecting to server-->"+e);
			e.printStackTrace();
			throw new IOException("Invalid Ip Address or Port Number");
		}
	}

	/**
	 * Prepares the log folder and opens a socket connection with the HSM
	 * at the given IP address and port, using DPK index 1
	 * 
	 * @param logFilePath path, where log files will stored
	 * @param ipAddress HSM IP address
	 * @param port HSM port
	 * 
	 * @throws IOException IOException
	 */
	public HSMHandler(String logFilePath,String ipAddress,int port) throws IOException{
		try{
			this.key = 1;
			
			if(logFilePath.endsWith(File.separatorChar+""))
				Constants.LOG_FILE_PATH = ""+logFilePath+Constants.LOG_FILE_FOLDER+File.separatorChar;
			else
				Constants.LOG_FILE_PATH = logFilePath+File.separatorChar+Constants.LOG_FILE_FOLDER +File.separatorChar;

			File logFile = new File(Constants.LOG_FILE_PATH);
			if(!logFile.exists())
				logFile.mkdirs();
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final Log File path --->"+logFilePath);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Loading HSM server port and IP from configuration file");
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Got HSM IP Address-->"+ipAddress+"<-- Got port-->"+port+"<--->");

			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"opening socket connection to HSM");

			if(ipAddress!=null && ipAddress.trim().length()>0)
				socket = new Socket(ipAddress.trim(),port);
			else{
				InetAddress inAddress=InetAddress.getLocalHost();
				String hostIp= inAddress.getHostAddress();
				System.out.println("ip is : "+hostIp);
				String message=hostIp+"\nUnable to connect to HSM under the following IP and Port \n\n IP: "+ipAddress+"\n Port: "+port+"\n\n Invalid IP Address \n\n Please check the IP, Port or HSM is runing Properly";
				MailService mailService=new MailService();
				mailService.sendAdminEmail(message) ;
				throw new Exception("Invalid IP Address");
			}


			inputStream  = socket.getInputStream();
			outputStream = socket.getOutputStream();
		}catch(IOException ioe){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception IO in connecting to server-->"+ioe.getMessage());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Complete IO Exception in connecting to server-->"+ioe);
			InetAddress inAddress=InetAddress.getLocalHost();
			String hostIp= inAddress.getHostAddress();
			System.out.println("ip is : "+hostIp);
			String message=hostIp+"\nUnable to connect to HSM under the following IP and Port \n\n IP: "+ipAddress+"\n Port: "+port+"\n\n Invalid Ip Address or Port Number \n\n Please check the IP, Port or HSM is runing Properly";
			MailService mailService=new MailService();
			mailService.sendAdminEmail(message) ;
			ioe.printStackTrace();
			throw new IOException("Invalid Ip Address or Port Number");
		}catch(Exception e){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception in loading server information-->"+e.getMessage());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Complete Exception in connecting to server-->"+e);
			e.printStackTrace();
			throw new IOException("Invalid Ip Address or Port Number");
		}
	}

	
	/**
	 * This method will do following:-
	 * <ul>
	 * <li> will forward input data to HSM in the required format.</li>
	 *  <li>will internally invoke private function {readMessage} and wait to read response</li>
	 *  <li>will return the response back from HSM</li>
	 * </ul> 
	 */
	private HSMResponse calculateIBMOffsetFromEncPin(String pin,int ppkIndex,String ANB,int pvkIndex,String pan,int pinLength) throws IOException{
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		int funcModifier = 0;
		byte [] messageArray = new byte[39];
		byte [] finalMessage = new byte[45];

		try{

			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pin -->");
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"ppkIndex -->"+ppkIndex);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"ANB -->"+ANB);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pvkIndex -->"+pvkIndex);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pan -->");
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pinLength -->"+pinLength);


			/*  [0 to 2] HSM Command */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0604"),0);

			/*  [3 to 8] LMK */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);

			// [9] Flag
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);

			// [10,17] PPK Encrypted PIN
			messageArray = copyArrayData(messageArray, translatePin(0,ppkIndex,ANB,pin,pinLength),10);

			/*  [18,19] Interchange Fmt */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),18);

			/*  [20] MaxPinLen */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("01"),20);

			/*  [21] PPKSpec */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("01"),21);

			/*  [22,27] ANB */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(ANB),22);

			/*  [28,29] Interchange Fmt */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),28);


			/*  [30] IDX of PVK */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(pvkIndex+""),30);

			/* [31,38] PAN */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(pan),31);

			finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
			finalMessage = copyArrayData(finalMessage,messageArray,6);
			System.out.println("Final without header Message -->"+messageBuffer.toString());
			System.out.println("Final calIBMOffset Message2 -->");
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final without header Message -->"+messageBuffer.toString());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final calIBMOffset Message2 -->");

			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final calIBMOffset Message -->"+finalMessage);

			sendMessage(finalMessage);

			return readMessage();
		}catch(IOException ex){
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * Destroyer method, which closes the socket connection  
	 */
	public void closeConnection(){
		
		try{
			inputStream.close();
			outputStream.close();
			socket.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the clear PIN to the HSM for encryption and returns the
	 * encrypted PIN block read back from the HSM
	 */
	private byte[] clrPinEncrypt(int funcModifier,int pinLength,String pin,String ANB,int ppkIndex) throws IOException{
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		int messageLength=28+(pinLength+1)/2;
		byte [] messageArray = new byte[messageLength];
		byte [] finalMessage = new byte[messageLength+6];
		
		if((pinLength%2)!=0  )
			pin = pin+"0";

		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pinLength -->"+pinLength);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pin -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"ANB -->"+ANB);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"PPKSpec -->"+ppkIndex);
       
		/*  [0 to 2] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0600"),0);

		/*  [3 to 8] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);

		// [9] Flag
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);
		
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(pinLength+""),10);		
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes((pinLength+1)/2+""),11);
		
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(pin),12);

		/*  [ANB] */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(ANB),12+(pinLength+1)/2);

		/* [Encryption Algorithm] */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0910"),18+(pinLength+1)/2);

		/* [Initial Vector] */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0123456789012345"),20+(pinLength+1)/2);
		
		
		
		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final clrPinEncrypt Message -->"+finalMessage);
		
		System.out.println("Final clrPinEncrypt Message -->");
		
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final clrPinEncrypt Message -->"+messageBuffer.toString());
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final clrPinEncrypt Message -->");

		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final clrPinEncrypt Message -->"+finalMessage);
		try{
			sendMessage(finalMessage);
			return readMessageClrPinEncrypt();
		}catch (IOException exp) {
			throw new IOException(exp.getMessage());
		}
	}
	
	/**
	 * This method will copy data from an array to another array from a 
	 * given offset position
	 * 
	 * @param arr1 destination array
	 * @param arr2 source array
	 * @param startIndex start index in destination array
	 * @return copied array
	 */
	private byte[] copyArrayData(byte[] arr1,byte[] arr2,int startIndex){
		for(int counter=0;counter<arr2.length;counter++){
			arr1[startIndex+counter] = arr2[counter];
		}
		return arr1;
	}
	
	
	
	/**
	 * Deciphers the given hex data with the given encrypted DPK
	 */
	public HSMResponse decipher(String encryptedDPK,String cipherData){
		byte [] encDPK = CommonUtilities.toHexBytes(encryptedDPK);
		return decipher2(encDPK,0,"FFFFFFFFFFFFFFFF",cipherData);
	}

	/**
	 * Deciphers the given hex data with the DPK at the given index
	 */
	public HSMResponse decipher(int DPKIndex,String cipherData){
		return decipher2(DPKIndex,0,"FFFFFFFFFFFFFFFF",cipherData);
	}

	/**
	 * This method will do following:-
	 * <ul>
	 * <li> will forward input data to HSM in the required format.</li>
	 *  <li>will internally invoke private function {readEncipherMessage} and wait to read response</li>
	 *  <li>will return the response back from HSM</li>
	 * </ul> 
	 */
	private HSMResponse decipher2(int DPKIndex,int cipherMode,String inputChainingValue,String cipherData){
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		int funcModifier = 0;
		byte [] dataToBeDeciphered = CommonUtilities.toHexBytes(cipherData);
		int dataLength = dataToBeDeciphered.length;
		
		byte [] messageArray = new byte[23+dataLength];
		byte [] finalMessage = new byte[29+dataLength];
		
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"DPKIndex -->"+DPKIndex);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Data to be deciphered -->"+cipherData);
				
		/*  [0 to 2] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0801"),0);

		/*  [3 to 8] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);
		
		/*  [9] FL */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);
		
		/*  [10,11] DPK format */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),10);

		/*  [12] IDX */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(DPKIndex+""),12);

		/*  [13] Cipher Mode */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(cipherMode+""),13);

		/*  [14 to 21] IC */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(inputChainingValue),14);

		/*  [22] data length */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(Integer.toHexString(dataLength)),22);

		/*  [23 to ] data to be deciphered */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(cipherData),23);


		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		System.out.println("Final without header Message -->"+messageBuffer.toString());
		System.out.println("Final decipher2 Message2 -->"+CommonUtilities.convertToHexString(finalMessage));
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final without header Message -->"+messageBuffer.toString());
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final decipher2 Message2 -->"+CommonUtilities.convertToHexString(finalMessage));

		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final decipher2 Message -->"+finalMessage);
		
		sendMessage(finalMessage);
		return readEncipherMessage();
	}

	/**
	 * This method will do following:-
	 * <ul>
	 * <li> will forward input data to HSM in the required format.</li>
	 *  <li>will internally invoke private function {readEncipherMessage} and wait to read response</li>
	 *  <li>will return the response back from HSM</li>
	 * </ul> 
	 */
	private HSMResponse decipher2(byte[] encryptedDPK,int cipherMode,String inputChainingValue,String cipherData){
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		int funcModifier = 0;
		byte [] dataToBeDeciphered = CommonUtilities.toHexBytes(cipherData);
		int dataLength = dataToBeDeciphered.length;
		
		byte [] messageArray = new byte[30+dataLength];
		byte [] finalMessage = new byte[36+dataLength];
		
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"encryptedDPK -->"+encryptedDPK);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Data to be deciphered -->"+cipherData);
		/*  [0 to 2] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0801"),0);

		/*  [3 to 8] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);
		
		/*  [9] FL */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);
		
		/*  [10,11] DPK format */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0910"),10);
		
		/*  [12 to 19] DPK */
		messageArray = copyArrayData(messageArray,encryptedDPK,12);

		/*  [20] Cipher Mode */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(cipherMode+""),20);

		/*  [21 to 28] IC */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(inputChainingValue),21);

		/*  [29] data length */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(Integer.toHexString(dataLength)),29);

		/*  [30 to ] data to be deciphered */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(cipherData),30);


		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		System.out.println("Final without header Message -->"+messageBuffer.toString());
		System.out.println("Final decipher2 Message2 -->"+CommonUtilities.convertToHexString(finalMessage));
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final without header Message -->"+messageBuffer.toString());
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final decipher2 Message2 -->"+CommonUtilities.convertToHexString(finalMessage));
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final decipher2 Message -->"+finalMessage);
		sendMessage(finalMessage);
		return readEncipherMessage();
	}
	
	/**
	 * This method will decipher the encrypted password
	 * 
	 * @param cipherData encrypted password
	 * @return String 
	 */
	public String doDecrypt(String cipherData){
		HSMResponse response = decipher(key,cipherData);
		String hexResponse= response.getKeyAsHexString();
		
		System.out.println("Response Code ---> "+response.getResponseCode());
		System.out.println("Decrypted Value ---> ");
		System.out.println("Decrypted Value ---> "+response.getKey().toString());
		return CommonUtilities.convertToString(hexResponse).trim();
	}
	
	/**
	 * This method will encrypt the password, left-padded with spaces
	 * 
	 * @param cipherData password
	 * @return String 
	 */
	public String doEncrypt(String cipherData){
		
		int i=0;
		int space=cipherData.length()%16;
		space=16-space;
		for(i=1;i<=space;i++)
		{
			cipherData=" "+cipherData;
		}
		
		System.out.println("org length : "+cipherData.length());
		String hexdata=CommonUtilities.convertToHexString(cipherData);
		System.out.println("hex str : "+socket);
		System.out.println("length : "+hexdata.length());
		
		HSMResponse response = encipher(key,hexdata);
		String enciptedData=response.getKeyAsHexString();
		
	System.out.println("Response Code ---> "+response.getResponseCode());
	System.out.println("Encryted Value ---> "+Base64.getEncoder().encodeToString(response.getKey()));
	return enciptedData;
}

	/**
	 * Enciphers the given hex data with the given encrypted DPK
	 */
	public HSMResponse encipher(String encryptedDPK,String cipherData){
		byte [] encDPK = CommonUtilities.toHexBytes(encryptedDPK);
		return encipher2(encDPK,0,"FFFFFFFFFFFFFFFF",cipherData);
	}

	/**
	 * Enciphers the given hex data with the DPK at the given index
	 */
	public HSMResponse encipher(int DPKIndex,String cipherData){
		return encipher2(DPKIndex,0,"FFFFFFFFFFFFFFFF",cipherData);
	}

	/**
	 * This method will do following:-
	 * <ul>
	 * <li> will forward input data to HSM in the required format.</li>
	 *  <li>will internally invoke private function {readEncipherMessage} and wait to read response</li>
	 *  <li>will return the response back from HSM</li>
	 * </ul> 
	 */
	private HSMResponse encipher2(int DPKIndex,int cipherMode,String inputChainingValue,String Data){
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		int funcModifier = 0;
		byte [] dataToBeEnciphered = CommonUtilities.toHexBytes(Data);
		int dataLength = dataToBeEnciphered.length;
		
		byte [] messageArray = new byte[23+dataLength];
		byte [] finalMessage = new byte[29+dataLength];
		
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"DPKIndex -->"+DPKIndex);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Data to be Enciphered -->");
				
		/*  [0 to 2] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0800"),0);

		/*  [3 to 8] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);
		
		/*  [9] FL */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);
		
		/*  [10,11] DPK format */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),10);

		/*  [12] IDX */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(DPKIndex+""),12);

		/*  [13] Cipher Mode */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(cipherMode+""),13);

		/*  [14 to 21] IC */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(inputChainingValue),14);

		/*  [22] data length */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(Integer.toHexString(dataLength)),22);

		/*  [23 to ] data to be Enciphered */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(Data),23);


		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		System.out.println("Final without header Message -->"+messageBuffer.toString());
		System.out.println("Final encipher2 Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final without header Message -->"+messageBuffer.toString());
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final encipher2 Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final encipher2 Message -->"+finalMessage);
		sendMessage(finalMessage);
		return readEncipherMessage();
	}

	/**
	 * This method will do following:-
	 * <ul>
	 * <li> will forward input data to HSM in the required format.</li>
	 *  <li>will internally invoke private function {readEncipherMessage} and wait to read response</li>
	 *  <li>will return the response back from HSM</li>
	 * </ul> 
	 */
	private HSMResponse encipher2(byte[] encryptedDPK,int cipherMode,String inputChainingValue,String Data){
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		int funcModifier = 0;
		byte [] dataToBeEnciphered = CommonUtilities.toHexBytes(Data);
		int dataLength = dataToBeEnciphered.length;
		
		byte [] messageArray = new byte[30+dataLength];
		byte [] finalMessage = new byte[36+dataLength];
		
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"encryptedDPK -->"+encryptedDPK);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Data to be Enciphered -->");
		
		/*  [0 to 2] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0800"),0);

		/*  [3 to 8] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);
		
		/*  [9] FL */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);
		
		/*  [10,11] DPK format */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0910"),10);
		
		/*  [12 to 19] DPK */
		messageArray = copyArrayData(messageArray,encryptedDPK,12);

		/*  [20] Cipher Mode */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(cipherMode+""),20);

		/*  [21 to 28] IC */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(inputChainingValue),21);

		/*  [29] data length */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(Integer.toHexString(dataLength)),29);

		/*  [30 to ] data to be Enciphered */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(Data),30);


		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		System.out.println("Final without header Message -->"+messageBuffer.toString());
		System.out.println("Final encipher2 Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final without header Message -->"+messageBuffer.toString());
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final encipher2 Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final encipher2 Message -->"+finalMessage);
		sendMessage(finalMessage);
		return readEncipherMessage();
	}
	
	/**
	 * Closes the socket streams and the socket
	 */
	protected void finalize() throws Throwable {
		
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Closing socket");
		try{
			if(inputStream!=null)
				inputStream.close();
			if(outputStream!=null)
				outputStream.close();
			if(socket!=null)
				socket.close();
		}catch(IOException ioe){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception in closing connection"+ioe.getMessage());
		}
	}
	/**
	 * Generate CVV, this method takes encrypted CVK and CVV data String as input
	 */
	
	private HSMResponse generateCVV(byte[] encryptedCVK,String CVVData){
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		int funcModifier = 0;
		
		byte [] messageArray = new byte[44];
		byte [] finalMessage = new byte[50];
		
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"encryptedCVK -->"+encryptedCVK);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"CVVData -->");
		/*  [0 to 2] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0802"),0);

		/*  [3 to 8] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);
		
		/*  [9] FL */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);
		
		/*  [10,11] CVK format */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("1113"),10);

		/*  [12 to 27] CVK */
		messageArray = copyArrayData(messageArray,encryptedCVK,12);

		/*  [28 to 43] CVV data */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(CVVData),28);

		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		System.out.println("Final without header Message -->"+messageBuffer.toString());
		System.out.println("Final generateCVV Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final without header Message -->"+messageBuffer.toString());
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final generateCVV Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final generateCVV Message -->"+finalMessage);

		sendMessage(finalMessage);
		return readGenerateCVVMessage();
	}
	
	/**
	 * Generate CVV, this method Takes CVK index and CVV data String as Imput
	 */
	private HSMResponse generateCVV(int CVKIndex,String CVVData){
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		int funcModifier = 0;
		
		byte [] messageArray = new byte[29];
		byte [] finalMessage = new byte[35];
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"CVKIndex -->"+CVKIndex);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"CVVData -->");
		/*  [0 to 2] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0802"),0);

		/*  [3 to 8] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);
		System.out.println("hex bytes are : "+CommonUtilities.toHexBytes(funcModifier+""));
		/*  [9] FL */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);
		
		/*  [10,11] CVK format */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),10);

		/*  [12] CVK IDX */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(CVKIndex+""),12);

		/*  [13 to 28] CVV data */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(CVVData),13);

		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		System.out.println("Final without header Message -->"+messageBuffer.toString());
		System.out.println("Final generateCVV Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final without header Message -->"+messageBuffer.toString());
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final generateCVV Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final generateCVV Message -->"+finalMessage);

		sendMessage(finalMessage);
		return readGenerateCVVMessage();
	}

	/**
	 * Generate CVV, this method Takes CVK index and CVV data String as Imput
	 * 
	 * @param CVKIndex CVK index
	 * @param CVVData CVV data, which is used to generate CVV
	 */
	public HSMResponse generateCardVerificationValue(int CVKIndex,String CVVData){
		return generateCVV(CVKIndex, CVVData);
	}

	/**
	 * This method takes encrypted CVK and CVV data as an input
	 * and will generate CVV
	 * 
	 * @param encryptedCVK encrypted CVK
	 * @param CVVData CVV data
	 */
	public HSMResponse generateCardVerificationValue(byte[] encryptedCVK,String CVVData){
		return generateCVV( encryptedCVK, CVVData);
	}

	/**
	 * This method takes CVK index,CardNo,Expiry and ServiceCode as an input
	 * and will generate CVV
	 * 
	 * @param CVKIndex CVK index
	 */
	public HSMResponse generateCardVerificationValue(int CVKIndex,String cardNo,String expiryDate,String serviceCode) {
		String CVVData = prepareCVVData(cardNo, expiryDate, serviceCode);
		return generateCVV( CVKIndex, CVVData);
	}

	/**
	 * This method takes encrypted CVK , CardNo,Expiry and ServiceCode as an input
	 * and will generate CVV
	 * 
	 * @param encryptedCVK encrypted CVK
	 */
	public HSMResponse generateCardVerificationValue(byte[] encryptedCVK,String cardNo,String expiryDate,String serviceCode) {
		String CVVData = prepareCVVData(cardNo, expiryDate, serviceCode);
		return generateCVV( encryptedCVK, CVVData);
	}

	/**
	 * This method will take sequence no and message length as an input,
	 * will internally prepare header as per HSM specs
	 * 
	 * @param sequenceNo sequence no that will be included in the header
	 * @param messageLength total message length
	 */
	private byte[] getMessageHeader(short sequenceNo,short messageLength ){
		byte [] messageHeader = new byte[6];
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"sequenceNo -->"+sequenceNo);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"messageLength -->"+messageLength);
		
		messageHeader[0]=1;
		messageHeader[1]=1;
		
		messageHeader[2]=(byte)(sequenceNo/256);
		messageHeader[3]=(byte)(sequenceNo%256);
		
		messageHeader[4]=(byte)(messageLength/256);
		messageHeader[5]=(byte)(messageLength%256);
		
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header Message -->"+messageHeader+"<--message header Length-->"+messageLength);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header Message -->"+CommonUtilities.convertToHexString(messageHeader));
		return messageHeader;
	}
	
	/**
	 * function to load properties file and load HSM server information 
	 * 
	 * @throws IOException IOException
	 */
	private void loadServerInfo() throws IOException{
		Properties prop = null;
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST)," Loading Server Information -->");
		InputStream is = getClass().getResourceAsStream(Constants.CONFIGURATION_FILE);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST)," After Loading Server Information -->"+is);
		prop = new Properties();
		prop.load(is);
		if(is!=null)
			is.close();

		Constants.IP_ADDRESS = prop.getProperty(Constants.SERVER_NAME);
		Constants.PORT = prop.getProperty(Constants.PORT_NAME);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST)," IP_ADDRESS "+ Constants.IP_ADDRESS);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST)," PORT "+ Constants.PORT);
	}
	
	public static void main(String args[]) throws Exception{
		
		HSMHandler handler = new HSMHandler("C:\\test\\",System.getProperty("hsm.ip","192.168.0.210"),Integer.getInteger("hsm.port",2500),1);
		
		HSMResponse response = handler.validatePin("6277860000000018", "91831CEBF88AE933","9985", 4,4);
		System.out.println("response code: "+response.getResponseCode());
		
	}
	
	/**
	 * This method will do following:-
	 * <ul>
	 * <li> will forward input data to HSM in the required format.</li>
	 *  <li>will internally invoke private function {readMessage} and wait to read response</li>
	 * </ul> 
	 */
	private void pinMail(int pvkIndex,String pan,int pinLength,int pinType){
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pvkIndex -->"+pvkIndex);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pan -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pinLength -->"+pinLength);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pinType -->"+pinType);
		
		// HSM Command
		messageBuffer.append((new String(CommonUtilities.toHexBytes("E2"))));
		
		/*  LMK */
		messageBuffer.append((new String(CommonUtilities.toHexBytes("555555555555"))));

		// PVKIDX
		messageBuffer.append((new String(CommonUtilities.toHexBytes(pvkIndex+""))));
		
		// PAN
		messageBuffer.append((new String(CommonUtilities.toHexBytes(pan))));
		
		// Pin Length
		messageBuffer.append((new String(CommonUtilities.toHexBytes(pinLength+""))));
		
		// Pin Type
		messageBuffer.append((new String(CommonUtilities.toHexBytes(pinType+""))));
		
		message = (new String(getMessageHeader((short)1,(short)messageBuffer.length())))+messageBuffer.toString();
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final Pin Mailer Message -->");
		sendMessage(message);
		readMessage();
	}

	/**
	 * This method will do following:-
	 * <ul>
	 * <li> will forward input data to HSM in the required format.</li>
	 *  <li>will internally invoke private function {readMessage} and wait to read response</li>
	 *  <li>will return the response back from HSM</li>
	 * </ul> 
	 * 
	 * @param funcModifier FL
	 * @param pinBlock encrypted PIN
	 * @param ppkIndex PPK INDEX
	 * @param ANB account number block
	 * @param pvkIndex PVK index
	 * @param pan card number
	 * @param offset offset
	 * @param pinLength pin length
	 * @return HSMResponse containing response code and offset
	 * @throws IOException IOException
	 */
	private HSMResponse pinVerifyIBMMethod(int funcModifier,String pinBlock,int ppkIndex,String ANB,int pvkIndex,String pan,String offset,int pinLength) throws IOException{
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		byte [] messageArray = new byte[46];
		byte [] finalMessage = new byte[52];
		try{
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"ppkIndex -->"+ppkIndex);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"ANB -->"+ANB);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pvkIndex -->"+pvkIndex);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pan -->");
			
			/*  [0 to 2] HSM Command */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0603"),0);
	
			/*  [3 to 8] LMK */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);
	
			// [9] Flag
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);
	
			/*  [10,17] PPK Encrypted PIN */
			messageArray = copyArrayData(messageArray, translatePinBlock(0,ppkIndex,ANB,pinBlock+"",pinLength),10);
	
			/*  [18,19] Interchange Fmt */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),18);
	
			/*  [20] MaxPinLen */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("01"),20);
	
			/*  [21] PPKSpec */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("01"),21);
	
			/*  [22,27] ANB */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(ANB),22);
	
			/*  [28,29] Interchange Fmt */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),28);
	
			/*  [30] IDX of PVK */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(pvkIndex+""),30);
	
			/* [31,38] PAN */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(pan),31);
			
			/* [39,44] OFFSET */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(CommonUtilities.addCharPadding(offset,"0",12,false).toString()),39);
			
			/* [45] PIN LENGTH */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(pinLength+""),45);
			
			
			finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
			finalMessage = copyArrayData(finalMessage,messageArray,6);
			System.out.println("Final verify Pin Message -->");
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final verify Pin Message -->"+finalMessage);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final verify Pin Message -->");
	
			sendMessage(finalMessage);
			return readMessage();
		}catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * This method will do following:-
	 * <ul>
	 * <li> will forward input data to HSM in the required format.</li>
	 *  <li>will internally invoke private function {readMessage} and wait to read response</li>
	 *  <li>will return the response back from HSM</li>
	 * </ul> 
	 * 
	 * @param funcModifier FL
	 * @param pin non-encrypted PIN
	 * @param ppkIndex PPK INDEX
	 * @param ANB account number block
	 * @param pvkIndex PVK index
	 * @param pan card number
	 * @param offset offset
	 * @param checkLength pin check length
	 * @param pinLength pin length
	 * @return HSMResponse containing response code and offset
	 * @throws IOException IOException
	 */
	private HSMResponse pinVerifyIBMMethod(int funcModifier,String pin,int ppkIndex,String ANB,int pvkIndex,String pan,String offset,int checkLength,int pinLength) throws IOException{
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		byte [] messageArray = new byte[46];
		byte [] finalMessage = new byte[52];
		try{
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"ppkIndex -->"+ppkIndex);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"ANB -->"+ANB);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pvkIndex -->"+pvkIndex);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pan -->");
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pinLength -->"+pinLength);
			
			/*  [0 to 2] HSM Command */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0603"),0);
	
			/*  [3 to 8] LMK */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);
	
			// [9] Flag
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);
	
			/*  [10,17] PPK Encrypted PIN */
			messageArray = copyArrayData(messageArray, translatePin(0,ppkIndex,ANB,pin,pinLength),10);
	
			/*  [18,19] Interchange Fmt */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),18);
	
			/*  [20] MaxPinLen */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("01"),20);
	
			/*  [21] PPKSpec */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("01"),21);
	
			/*  [22,27] ANB */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(ANB),22);
	
			/*  [28,29] Interchange Fmt */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),28);
	
			/*  [30] IDX of PVK */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(pvkIndex+""),30);
	
			/* [31,38] PAN */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(pan),31);
			
			/* [39,44] OFFSET */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(CommonUtilities.addCharPadding(offset,"0",12,false).toString()),39);
			
			/* [45] PIN CHECK LENGTH */
			messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(checkLength+""),45);
			
			
			finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
			finalMessage = copyArrayData(finalMessage,messageArray,6);
			System.out.println("Final verify Pin Message -->");
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final verify Pin Message -->"+finalMessage);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final verify Pin Message -->");
	
			sendMessage(finalMessage);
			return readMessage();
		}catch (IOException exp) {
			throw new IOException(exp.getMessage());
		}
	}
	 
	/**
	 *This method will prepare CVV data from provided card holder data 
	 * 
	 * @param cardNo card number
	 * @param expiryDate Card expiry
	 * @param serviceCode Service code
	 * 
	 */
	private String prepareCVVData(String cardNo,String expiryDate,String serviceCode){
		StringBuffer CVVData = new StringBuffer();
		if(cardNo!=null && cardNo.trim().length()>0)
			CVVData.append(cardNo);
		if(expiryDate!=null && expiryDate.trim().length()>0)
			CVVData.append(expiryDate);
		if(serviceCode !=null && serviceCode.trim().length()>0)
			CVVData .append(serviceCode);
		CVVData  = CommonUtilities.addCharPadding(CVVData.toString(), "0", 32, false);
		System.out.println("CVV Data-->");
		return CVVData.toString();
	}
	
	/**
	 * This method will read HSM response from server, and will prepare {HSMResponse} object
	 * containing the response code and the enciphered/deciphered data
	 */ 
	private HSMResponse readEncipherMessage(){
		HSMResponse response = new HSMResponse();
		byte[] header=new byte[6];
		byte[] message=null;
		try{
			
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				int i=0;
				int counter=0;
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Entering in Reader thread ");
				while((i = bis.read())!=-1 && counter<6){
					CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"counter = "+counter+"-->byte read"+(byte)i);
					header[counter] = (byte)i;
					counter++;
				}
				counter = 0;
				int messageLength = ((header[4] & 0xFF)*256)+(header[5] & 0xFF);
				message = new byte[messageLength];
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header-->"+CommonUtilities.convertToHexString(header));
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message length -->"+messageLength);
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header sequence -->"+((header[2]*256)+header[3]));
				
				while(i!=-1 && counter < (messageLength)){
					CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"counter = "+counter);
					message[counter] = (byte)i;
					counter++;
					if(counter>=messageLength)
						break;
					i = bis.read();
				}
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header -->"+CommonUtilities.convertToHexString(header));
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message-->");
				
				
				if(messageLength>0){
					
					
					response.setResponseCode(CommonUtilities.convertToHexString(message[9]));
					if(message[9]==0 && messageLength>10){

						System.out.println("Message -->");
						CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message -->");
						String messageHexString = CommonUtilities.convertToHexString(message);
						String hexStringKey = messageHexString.substring(38, messageHexString.length());
						
						
						CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"KEy = ");
						if(hexStringKey!=null && hexStringKey.trim().length()>0){
							response.setKeyAsHexString(hexStringKey);
							response.setKey(CommonUtilities.toHexBytes(hexStringKey));
						}
						CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"KEy after setting in response = ");
					}
				}
				
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message-->");
				
		}catch(IOException e){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception in reading from HSM Server"+e.getMessage());
			
		}
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Response Code-->"+response.getResponseCode());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Response Offset-->"+response.getOffset());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Offset Length-->"+response.getSignificantOffsetDigits());
		return response;
	}
	
	/**
	 * This method will read HSM response from server, and will prepare {HSMResponse} object
	 * containing the response code and the generated CVV
	 */ 
	private HSMResponse readGenerateCVVMessage(){
		HSMResponse response = new HSMResponse();
		byte[] header=new byte[6];
		byte[] message=null;
		try{
			
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				int i=0;
				int counter=0;
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Entering in Reader thread ");
				while((i = bis.read())!=-1 && counter<6){
					CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"counter = "+counter+"-->byte read"+(byte)i);
					header[counter] = (byte)i;
					counter++;
				}
				counter = 0;
				int messageLength = (header[4]*256)+header[5];
				message = new byte[messageLength];
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header-->"+CommonUtilities.convertToHexString(header));
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message length -->"+messageLength);
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header sequence -->"+((header[2]*256)+header[3]));
				
				while(i!=-1 && counter < (messageLength)){
					CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"counter = "+counter);
					message[counter] = (byte)i;
					counter++;
					if(counter>=messageLength)
						break;
					i = bis.read();
				}
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header -->"+CommonUtilities.convertToHexString(header));
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message-->");
				
				
				if(messageLength>0){
					
					
					response.setResponseCode(CommonUtilities.convertToHexString(message[9]));
					System.out.println("Response Code--> "+response.getResponseCode());
					if(message[9]==0 && messageLength>10){

						response.setCVV(CommonUtilities.convertToHexString(message).substring(20, 24));
						CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"CVV -->");
						System.out.println("Response CVV--> ");
						response.setCVV(response.getCVV().substring(0,3));
						CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"CVV -->");
						
					}
				}
				
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message-->");
				
		}catch(IOException e){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception in reading from HSM Server"+e.getMessage());
			
		}
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Response Code-->"+response.getResponseCode());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Response Offset-->"+response.getOffset());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Offset Length-->"+response.getSignificantOffsetDigits());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"CVV ");
		return response;
	}
	
	/**
	 * This method will read HSM response from server, and will prepare {HSMResponse} object
	 * containing the response code
	 */ 
	private HSMResponse readKey(){
		HSMResponse response = new HSMResponse();
		byte[] header=new byte[6];
		byte[] message=null;
		try{
			
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				int i=0;
				int counter=0;
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Entering in Reader thread ");
				while((i = bis.read())!=-1 && counter<6){
					CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"counter = "+counter+"-->byte read"+(byte)i);
					header[counter] = (byte)i;
					counter++;
				}
				counter = 0;
				int messageLength = (header[4]*256)+header[5];
				message = new byte[messageLength];
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header-->"+CommonUtilities.convertToHexString(header));
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message length -->"+messageLength);
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header sequence -->"+((header[2]*256)+header[3]));
				
				while(i!=-1 && counter < (messageLength)){
					CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"counter = "+counter);
					message[counter] = (byte)i;
					counter++;
					if(counter>=messageLength)
						break;
					i = bis.read();
				}
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header -->"+CommonUtilities.convertToHexString(header));
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message-->");
				
				if(messageLength>0){
					
					response.setResponseCode(CommonUtilities.convertToHexString(message[7]));
				}
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message-->");
				
		}catch(IOException e){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception in reading from HSM Server"+e.getMessage());
			
		}
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Response Code-->"+response.getResponseCode());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Response Offset-->"+response.getOffset());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Offset Length-->"+response.getSignificantOffsetDigits());
		return response;
	}
	
	/**
	 * This method will read HSM response from server, and will prepare {HSMResponse} object
	 * containing the response code and the offset
	 */ 
	private HSMResponse readMessage(){
		HSMResponse response = new HSMResponse();
		byte[] header=new byte[6];
		byte[] message=null;
		try{
			
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				int i=0;
				int counter=0;
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Entering in Reader thread ");
				while((i = bis.read())!=-1 && counter<6){
					CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"counter = "+counter+"-->byte read"+(byte)i);
					header[counter] = (byte)i;
					counter++;
				}
				counter = 0;
				int messageLength = (header[4]*256)+header[5];
				message = new byte[messageLength];
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header-->"+CommonUtilities.convertToHexString(header));
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message length -->"+messageLength);
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header sequence -->"+((header[2]*256)+header[3]));
				
				while(i!=-1 && counter < (messageLength)){
					CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"counter = "+counter);
					message[counter] = (byte)i;
					counter++;
					if(counter>=messageLength)
						break;
					i = bis.read();
				}
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header -->"+CommonUtilities.convertToHexString(header));
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message-->");
				
				if(messageLength>0){
					
					response.setResponseCode(CommonUtilities.convertToHexString(message[9]));
					if(message[9]==0 && messageLength>10){
						response.setOffset(CommonUtilities.convertToHexString(message).substring(20, 32));
						response.setSignificantOffsetDigits(message[16]);
						CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Offset -->"+response.getOffset());
						CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Offset Length-->"+response.getSignificantOffsetDigits());
						response.setOffset(response.getOffset().substring(0,response.getSignificantOffsetDigits()));
						CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Offset -->"+response.getOffset());
					}
				}
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message-->");
				
		}catch(IOException e){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception in reading from HSM Server"+e.getMessage());
			
		}
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Response Code-->"+response.getResponseCode());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Response Offset-->"+response.getOffset());
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Offset Length-->"+response.getSignificantOffsetDigits());
		return response;
	}
	
	/**
	 * This method will read HSM response from server and will return the
	 * 8 byte encrypted PIN block from it
	 * @throws IOException when the response can't be read or its response code is not 00
	 */ 
	private byte[] readMessageClrPinEncrypt() throws IOException{
		byte[] header=new byte[6];
		byte[] message=null;
		byte[] encPinBlock=new byte[8];
		try{
			
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				int i=0;
				int counter=0;
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Entering in Reader thread ");
				while((i = bis.read())!=-1 && counter<6){
					CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"counter = "+counter+"-->byte read"+(byte)i);
					header[counter] = (byte)i;
					counter++;
				}
				counter = 0;
				int messageLength = (header[4]*16)+header[5];
				message = new byte[messageLength];
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header-->"+CommonUtilities.convertToHexString(header));
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message length -->"+messageLength);
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header sequence -->"+((header[2]*16)+header[3]));
				
				while(i!=-1 && counter < (messageLength)){
					CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"counter = "+counter);
					message[counter] = (byte)i;
					counter++;
					if(counter>=messageLength)
						break;
					i = bis.read();
				}
				System.out.println("Header -->"+CommonUtilities.convertToHexString(header));
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Header -->"+CommonUtilities.convertToHexString(header));
			
				System.out.println("Message-->");
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message-->");
				
				if(message[9]==0 ){
					encPinBlock[0] = message[10];
					encPinBlock[1] = message[11];
					encPinBlock[2] = message[12];
					encPinBlock[3] = message[13];
					
					encPinBlock[4] = message[14];
					encPinBlock[5] = message[15];
					encPinBlock[6] = message[16];
					encPinBlock[7] = message[17];
					
					
					System.out.println("Message 2-->");
				}
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Message-->");
				
		}catch(IOException e){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception in reading from HSM Server"+e.getMessage());
			e.printStackTrace();
			throw new IOException ("Exception is connection with HSM");
			
		}
		if(message[9]!=0)
			throw new IOException("HSM response code -->"+CommonUtilities.convertToHexString(message[9]));
		return encPinBlock;
	}
	
	/**
	 * This method will send a key retrieval request to the HSM,
	 * will internally invoke private function {readKey} and wait to read response
	 * and will return response back from HSM 
	 */ 
	private HSMResponse retrieveKey(){
		int funcModifier=0;
		byte [] messageArray = new byte[13];
		byte [] finalMessage = new byte[19];
		
		/*  [0] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("21"),0);
		
		/*  [1 to 6] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),1);
		
		/*  [7,8] */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0000"),7);

		/*  [9,10] */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),9);

		/*  [11,12] */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0001"),11);
		
		
		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		
		sendMessage(finalMessage);
		return readKey();
	}
	
	/**
	 * This method will write message to HSM, it takes byte array as an input
	 *  
	 * @param message message bytes
	 */ 
	private void sendMessage(byte[] message){
		try{
			BufferedOutputStream bos = new BufferedOutputStream(outputStream);
			if(message!=null){
				bos.write(message);
				bos.flush();
			}
		}catch(Exception e){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception in writing to HSM Server"+e.getMessage());
		}
	}
	
	/**
	 * This method will write message to HSM, it takes a String as an input
	 *  
	 * @param message text message, this message might contains HSM specific characters
	 */ 
	private void sendMessage(String message){
		try{
			BufferedOutputStream bos = new BufferedOutputStream(outputStream);
			if(message!=null){
				bos.write(CommonUtilities.toHexBytes(CommonUtilities.convertToHexString(message)));
				bos.flush();
			}
		}catch(Exception e){
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception in writing to HSM Server"+e.getMessage());
		}
	}
	
	/**
	 * Calculates the IBM offset for the given clear PIN of the card
	 * 
	 * @param cardNo card number
	 * @param pin clear PIN
	 * @param pinLength Pin length
	 * @param pvkIndex PVK index
	 * 
	 * @throws IOException IOException
	 */
	public HSMResponse setPin(String cardNo,String pin,int pinLength,int pvkIndex) throws IOException{
		try{
		return calculateIBMOffsetFromEncPin(pin,1,cardNo.substring(cardNo.length()-13, cardNo.length()-1),pvkIndex,cardNo,pinLength);
		}catch (IOException exp) {
			throw new IOException(exp.getMessage());
		}
	}
	
	/**
	 * Encrypts the clear PIN and translates the resulting PIN block,
	 * returning the translated PIN block read back from the HSM
	 */
	private byte[] translatePin(int funcModifier,int ppkIndex,String ANB,String pin,int pinLength) throws IOException{
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		
		byte [] messageArray = new byte[39];
		byte [] finalMessage = new byte[45];
		
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pin -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"ppkIndex -->"+ppkIndex);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"ANB -->"+ANB);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pinLength -->"+pinLength);
		
		/*  [0 to 2] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0602"),0);

		/*  [3 to 8] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);

		// [9] Flag
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);

		/*  [10,17] Encrypted PIN */
		messageArray = copyArrayData(messageArray, clrPinEncrypt(0,pinLength,pin,ANB,ppkIndex),10);

		/*  [18,19] Interchange Fmt */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0910"),18);

		/*  [20,27] Initial Vector */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0123456789012345"),20);

		
		/*  [28] */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("01"),28);
		/*  [29,34] ANB */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(ANB),29);
		/*  [35] */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("01"),35);
		/*  [36,37] Interchange Fmt */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),36);

		/*  [38] IDX of PPK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(ppkIndex+""),38);
		
		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		System.out.println("Final without header Message -->"+messageBuffer.toString());
		System.out.println("Final translate pin Message2 -->"+CommonUtilities.convertToHexString(finalMessage));
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final without header Message -->"+messageBuffer.toString());
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final translate pin Message2 -->"+CommonUtilities.convertToHexString(finalMessage));

		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final translate pin Message -->"+message);
		try{
		sendMessage(finalMessage);
		return readMessageClrPinEncrypt();
		}catch (IOException ex) {
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * Translates the given encrypted PIN block, returning the translated
	 * PIN block read back from the HSM
	 */
	private byte[] translatePinBlock(int funcModifier,int ppkIndex,String ANB,String pinBlock,int pinLength) throws IOException{
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		
		byte [] messageArray = new byte[39];
		byte [] finalMessage = new byte[45];
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pinBlock -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"ppkIndex -->"+ppkIndex);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"ANB -->"+ANB);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"pinLength -->"+pinLength);
		
		/*  [0 to 2] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0602"),0);

		/*  [3 to 8] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);

		// [9] Flag
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);

		/*  [10,17] Encrypted PIN block */
		messageArray = copyArrayData(messageArray, CommonUtilities.toHexBytes(pinBlock),10);

		/*  [18,19] Interchange Fmt */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0910"),18);

		/*  [20,27] Initial Vector */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0123456789012345"),20);

		
		/*  [28] */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("01"),28);
		/*  [29,34] ANB */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(ANB),29);
		/*  [35] */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("01"),35);
		/*  [36,37] Interchange Fmt */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),36);

		/*  [38] IDX of PPK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(ppkIndex+""),38);
		
		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		System.out.println("Final without header Message -->"+messageBuffer.toString());
		System.out.println("Final translate pin Message2 -->"+CommonUtilities.convertToHexString(finalMessage));
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final without header Message -->"+messageBuffer.toString());
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final translate pin Message2 -->"+CommonUtilities.convertToHexString(finalMessage));

		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final translate pin Message -->"+message);
		try{
		sendMessage(finalMessage);
		return readMessageClrPinEncrypt();
		}catch (IOException ex) {
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * Validate CVV, this method Takes CVK index and CVVData String as Imput and will return 
	 * response code in HSMResponse
	 * 
	 * @param CVKIndex CVK index
	 * @param CVVData CVV data
	 * @param CVV CVV
	 */
	public HSMResponse validateCardVerficationValue(int CVKIndex,String CVVData,String CVV){
		return verifyCVV( CVKIndex, CVVData,CVV);
	}
	
	/**
	 * Validate CVV, this method Takes encrypted CVK and CVVData String as Imput and will return 
	 * response code in HSMResponse
	 * 
	 * @param encryptedCVK encrypted CVK
	 * @param CVVData CVV data
	 * @param CVV CVV
	 */
	public HSMResponse validateCardVerficationValue(byte[] encryptedCVK,String CVVData,String CVV){
		return verifyCVV( encryptedCVK, CVVData,CVV);
	}
	
	/**
	 * Validate CVV, this method Takes CVK index and card holder data as Imput and will return 
	 * response code in HSMResponse
	 * 
	 * @param CVKIndex CVK index
	 * @param CVV CVV
	 */
	public HSMResponse validateCardVerficationValue(int CVKIndex,String cardNo,String expiryDate,String serviceCode,String CVV){
		String CVVData = prepareCVVData(cardNo, expiryDate, serviceCode);
		return verifyCVV( CVKIndex, CVVData,CVV);
	}
	
	/**
	 * Validate CVV, this method Takes encrypted CVK and card holder data as Imput and will return 
	 * response code in HSMResponse
	 * 
	 * @param encryptedCVK encrypted CVK
	 * @param CVV CVV
	 */
	public HSMResponse validateCardVerficationValue(byte[] encryptedCVK,String cardNo,String expiryDate,String serviceCode,String CVV){
		String CVVData = prepareCVVData(cardNo, expiryDate, serviceCode);
		return verifyCVV( encryptedCVK, CVVData,CVV);
	}
	
	/**
	 * This method will perform pin block validation for IBM method
	 * 
	 * @param cardNo card number
	 * @param pinBlock encrypted PIN block
	 * @param offset IBM pin block offset
	 * @param pvkIndex PVK index
	 * @param pinLength pinBlock Length
	 * 
	 * @throws IOException IOException
	 */  
	public HSMResponse validatePin(String cardNo,String pinBlock,String offset,int pvkIndex,int pinLength) throws IOException{
		try{
		return pinVerifyIBMMethod(0, pinBlock,1, cardNo.substring(cardNo.length()-13, cardNo.length()-1),pvkIndex, cardNo,offset,pinLength);
		}catch (IOException exp) {
			throw new IOException(exp.getMessage());
		}
	}
	
	/**
	 * This method will perform pin validation for IBM method
	 * 
	 * @param cardNo card number
	 * @param pin clear text PIN
	 * @param pinLength pin Length
	 * @param offset IBM pin block offset
	 * @param pvkIndex PVK index
	 * 
	 * @throws IOException IOException
	 */ 
	public HSMResponse validatePin(String cardNo,String pin,int pinLength,String offset,int pvkIndex) throws IOException{
		
		try{
		return pinVerifyIBMMethod(0, pin,1, cardNo.substring(cardNo.length()-13, cardNo.length()-1),pvkIndex, cardNo,offset,pinLength,pinLength);
	}catch (IOException exp) {
		throw new IOException(exp.getMessage());
	}
}
	
	/**
	 * Validate CVV with the encrypted CVK; sends the request to the HSM and
	 * returns the response read back by {readMessage}
	 */
	private HSMResponse verifyCVV(byte[] encryptedCVK,String CVVData,String CVV){
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		int funcModifier=0;
		
		byte [] messageArray = new byte[46];
		byte [] finalMessage = new byte[52];
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"encryptedCVK -->"+encryptedCVK);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"CVVData -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"CVV -->");
		
		/*  [0 to 2] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0803"),0);

		/*  [3 to 8] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);

		/*  [9] FL */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);

		/*  [10,11] CVK format */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("1113"),10);

		/*  [12 to 27] CVK */
		messageArray = copyArrayData(messageArray,encryptedCVK,12);

		/*  [28 to 43] CVV data */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(CVVData),28);

		/*  [44,45] CVV */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(CVV),44);

		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		System.out.println("Final without header Message -->"+messageBuffer.toString());
		System.out.println("Final verifyCVV Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final without header Message -->"+messageBuffer.toString());
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final verifyCVV Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final verifyCVV Message -->"+finalMessage);

		sendMessage(finalMessage);
		return readMessage();
	}
		
	/**
	 * Validate CVV with the CVK at the given index; sends the request to the HSM and
	 * returns the response read back by {readMessage}
	 */
	private HSMResponse verifyCVV(int CVKIndex,String CVVData,String CVV){
		StringBuffer messageBuffer = new StringBuffer();
		String message=null;
		int funcModifier=0;
		
		byte [] messageArray = new byte[31];
		byte [] finalMessage = new byte[37];
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"funcModifier -->"+funcModifier);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"CVKIndex -->"+CVKIndex);
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"CVVData -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"CVV -->");
		
		/*  [0 to 2] HSM Command */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("EE0803"),0);

		/*  [3 to 8] LMK */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("555555555555"),3);

		/*  [9] FL */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(funcModifier+""),9);

		/*  [10,11] CVK format */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes("0200"),10);

		/*  [12] CVK IDX */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(CVKIndex+""),12);

		/*  [13 to 28] CVV data */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(CVVData),13);

		/*  [29,30] CVV */
		messageArray = copyArrayData(messageArray,CommonUtilities.toHexBytes(CVV),29);

		finalMessage = copyArrayData(finalMessage,getMessageHeader((short)1,(short)messageArray.length),0);
		finalMessage = copyArrayData(finalMessage,messageArray,6);
		System.out.println("Final without header Message -->"+messageBuffer.toString());
		System.out.println("Final verifyCVV Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final without header Message -->"+messageBuffer.toString());
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final verifyCVV Message2 -->");
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),"Final verifyCVV Message -->"+finalMessage);

		sendMessage(finalMessage);
		return readMessage();
	}
}
