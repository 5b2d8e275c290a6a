package com.solvavo.middleware.application.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation to download the application KBF file for development
 * environment. It acts as transfer point, the KBFs present in the kbf folder
 * of the configured path are being returned based on the type and debug
 * parameters. Chunked download of the KBF is supported as well.
 */

public class DevKBFDownloadServlet extends HttpServlet {

	static final Logger logger = Logger
			.getLogger(DevKBFDownloadServlet.class);
	/**
	 * Set once in init and shared by all requests.
	 */
	String workspacePath = "";
	private static final String ATTRIBUTE_SESSIONID = "sid";
	public static final String ATTRIBUTE_CONTENT_SIZE = "cs";
	private static final String ATTRIBUTE_MORE = "more";
	public static final String ATTRIBUTE_CURRENT_CHUNK = "current-chunk";
	public static final String ATTRIBUTE_APP_CONTENT = "app-content";
	public static final int CHUNK_SIZE = 258048;

	
	/**
	 * As in the development environments workspace is the expected location,
	 * the workspace path will be stored as init param
	 * 
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		workspacePath = getInitParameter("path"); // To get the path of file in a
												// machine
		workspacePath = workspacePath != null ? workspacePath.replace("\\", "\\\\") : "";
		logger.debug("Setting the upload dir :" + workspacePath);
	}

	/**
	 * GET and POST are handled the same way by service.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		service(request, response);
	}
	
	

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		service(req, resp);
	}


	/**
	 * 
	 * 'cav' parameter used to know whether 506 response status code is supported.
	 * 
	 * If the client sends this parameter we will always send HTTP status code of 506 to indicate that this
	 * middleware supports 506.
	 */
	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {
			// Answered before any file lookup, so a request carrying cav never gets file content.
			if (request.getParameter("cav") != null) {
				logger.debug("Returning application code 506");
				//setting the response status code 506, which means cav is supported
				response.setStatus(506);
				return;
			}

			logger.debug("Request Received for downloading an application");

			String type = request.getParameter("type");
			String debug = request.getParameter("debug");
			if (logger.isDebugEnabled()) {
				logger.debug("Type of request : " + type + " debug : " + debug);
			}
			// Any value containing "true", in that case, selects the "-debug" file variant.
			if (debug != null && debug.indexOf("true") != -1) {
				debug = "-debug";
			} else {
				debug = "";
			}
			String apppath = workspacePath;

			// Types match without regard to case, but format must be exactly "KAR".
			if (type != null && type.equalsIgnoreCase("iphone")) {

				String format = request.getParameter("format");
				if (format != null && "KAR".equals(format)) {
					apppath = apppath + "/kbf/konyappiphone" + debug + ".KAR";
				} else {
					apppath = apppath + "/kbf/konyappiphone" + debug + ".kbf";
				}

			} else if (type != null && type.equalsIgnoreCase("ipad")) {

				String format = request.getParameter("format");
				if (format != null && "KAR".equals(format)) {
					apppath = apppath + "/kbf/konyappipad" + debug + ".KAR";
				} else {
					apppath = apppath + "/kbf/konyappipad" + debug + ".kbf";
				}

			} else if (type != null && type.equalsIgnoreCase("win")) {
				apppath = apppath + "/kbf/konyappwin" + debug + ".kbf";
			} else if (type != null && type.equalsIgnoreCase("bb")) {
				apppath = apppath + "/kbf/konyappbb" + debug + ".kbf";
			} else if (type != null && type.equalsIgnoreCase("android")) {
				apppath = apppath + "/kbf/konyappandroid" + debug + ".kbf";
			} else if(type != null && "windows8".equalsIgnoreCase(type)){
				apppath = apppath + "/konywindows8.zip";
			} else if(type != null && !type.equalsIgnoreCase("chunked")){
				apppath = apppath + "/kbf/konyapp"+debug+".kbf";
			}else {
				apppath = apppath + "/kbf/konyapp"+debug+".kbf";
			}

			if (type != null && type.equalsIgnoreCase("chunked")) {
				apppath = workspacePath + "/kbf/konyapp"+debug+".kbf";
				if (logger.isDebugEnabled()) {
					logger.debug("Writing the chunked KBF to the response : " + apppath);
				}
				writeFileChunkToResponse(request, response, apppath);
			} else {
				writeFileToResponse(apppath, response);
			}
		} catch (Throwable t) {
			logger.error("Error caught.", t);
		}
	}

	protected void writeFileChunkToResponse(HttpServletRequest request, HttpServletResponse response, String location) throws IOException, FileNotFoundException {
		// Chunk state lives in the session, so a client must send the returned sid back on each
		// request or every request is served as a new first chunk.
		HttpSession session = request.getSession(true);
		OutputStream os = response.getOutputStream();
		if (logger.isDebugEnabled()) {
			logger.debug("Session for the current request : " + session);
		}

		if (session != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Session ID : " + session.getId());
			}
			byte[] fileContent = (byte[]) session.getAttribute(ATTRIBUTE_APP_CONTENT);

			if (fileContent == null) {
				File file = new File(location);
				if (logger.isDebugEnabled()) {
					logger.debug("File Content is null hence getting the content");
				}
				try {
					fileContent = getFileContent(file);
				} catch (IOException e) {
					// As for a whole file, a missing or unreadable file gets status 502.
					logger.error("Cannot read the KBF file :" + location, e);
					response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
					return;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("File Content Size is  : " + fileContent.length);
				}
				// Keeps the first write within the array when the file is smaller than one chunk.
				int currentChunk = Math.min(CHUNK_SIZE, fileContent.length);
				session.setAttribute(ATTRIBUTE_CURRENT_CHUNK, Integer.valueOf(currentChunk));
				//Set the content length in response header
				response.setHeader(ATTRIBUTE_CONTENT_SIZE, fileContent.length+"");
				//set the session id in response header
				response.setHeader(ATTRIBUTE_SESSIONID, session.getId());
				// The first response always says more=true. A file of CHUNK_SIZE bytes or fewer is
				// then finished by a second response with zero bytes and more=false.
				response.setHeader(ATTRIBUTE_MORE, "true");
				if (logger.isDebugEnabled()) {
					logger.debug("Writing the content from 0 to : " + currentChunk);
				}
				os.write(fileContent, 0, currentChunk);
				os.flush();
				os.close();
				if (logger.isDebugEnabled()) {
					logger.debug("Adding the file content to session");
				}
				//add the file content to session to avoid reading the file everytime for each chunk
				session.setAttribute(ATTRIBUTE_APP_CONTENT, fileContent);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Current Chunk Size : " + session.getAttribute(ATTRIBUTE_CURRENT_CHUNK));
				}
				// Holds the offset of the next byte to send. With CHUNK_SIZE 258048 and a 600000
				// byte file, responses cover 0 to 258048, then 258048 to 516096, then the last
				// 83904 bytes with more=false.
				int currentChunk = (Integer) session.getAttribute(ATTRIBUTE_CURRENT_CHUNK);
				int fileLength = fileContent.length;
				int newChunkLength = 0;
				if(currentChunk + CHUNK_SIZE < fileLength){				
					newChunkLength = CHUNK_SIZE;			
					session.setAttribute(ATTRIBUTE_CURRENT_CHUNK, Integer.valueOf(currentChunk + CHUNK_SIZE));
					response.setHeader(ATTRIBUTE_MORE, "true");
				}else{
					if (logger.isDebugEnabled()) {
						logger.debug("Since we are at the end of the file writing the last bytes");
					}
					newChunkLength = fileLength - currentChunk;
					//set the response header to false as there are no more data to read
					response.setHeader(ATTRIBUTE_MORE, "false");
					//remove the session attributes so that we can start reading the file again.
					session.removeAttribute(ATTRIBUTE_APP_CONTENT);
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Writing the content from "+currentChunk+" to : " + (currentChunk + newChunkLength));
				}
				os.write(fileContent, currentChunk, newChunkLength);
				os.flush();
				os.close();
			}
		}
	}
	public byte[] getFileContent(File file) throws IOException, FileNotFoundException {
		FileInputStream fis = new FileInputStream(file);
		byte[] fileContent = new byte[(int)file.length()];
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Reading the file "+file.getAbsolutePath()+". Content Length  : " + fileContent.length);
			}
			int offset=0;
			int readBytes = fileContent.length;
			int ch=0;
			// Stops when read returns 0 (array full) or -1 (end of file). A missing file throws
			// before this, and the chunked request gets status 502.
			do {
				ch = fis.read(fileContent, offset, readBytes);
				readBytes -= ch;
				offset += ch;
			} while (ch > 0);
		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug("Closing the outputstream and filestream");
			}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}
		return fileContent;
	}

	private void writeFileToResponse(String filepath,
			HttpServletResponse response) {
		FileInputStream fis = null;
		OutputStream os = null;
		File file = new File(filepath);
		if (file.exists()) {
			logger.debug("Writing the file to response stream  : " + filepath);
			logger.debug("Setting the content length to  : " + file.length());
			 //Setting the content length
			response.setContentLength((int) file.length());
			response.setContentType("application/kbf");
			try {
				os = response.getOutputStream();

				byte[] content = new byte[2048];

				fis = new FileInputStream(file);

				for (int read = fis.read(content); read != -1; read = fis
						.read(content, 0, content.length)) {
					os.write(content, 0, read);
				}

				response.setStatus(HttpServletResponse.SC_OK);
				
				os.flush();
				logger.debug("Closing the outputstream");
			} catch (IOException e) {
				logger.error("Exception when writing to outputstream", e);
			}
			finally{
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
				try {
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
			}
		} else {
			// A missing file gets status 502 and an empty body rather than 404.
			logger.error("Cannot find the KBF file :" + filepath + " absolute path : " + file.getAbsolutePath());
			//send error code 502 - bad gateway, as there is no file available that you can return back to gateway.
			response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
		}
	}
}
