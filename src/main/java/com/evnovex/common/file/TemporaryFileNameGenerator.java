package com.evnovex.common.file;

import java.io.File;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/** Generator for temporary file names.<br/>
 * Generated name is composed of given prefix, current DateTime and automatic enumeration. */
public class TemporaryFileNameGenerator {
	/** Concatenated path (dir+prefix+DateTime+unique id) */
	private final String path;
	/** Next temporary ID */
	private final AtomicLong temporaryId = new AtomicLong(1);
	
	/** Creates instance.
	 * @param dataDir Name of target directory to generate files in.
	 * @param filePrefix Prefix to be added to file name.
	 */
	public TemporaryFileNameGenerator(String dataDir, String filePrefix) {
		// get unique ID
		Random r = new Random();
		r.nextInt();
		
		// The prefix is fixed once per instance from the clock and a random long, so two instances
		// produce different names. The random part may carry a minus sign.
		path = dataDir + File.separator + filePrefix + System.currentTimeMillis() + "" + r.nextLong() + "_";
	}

	/** Returns next unique name.
	 * @return Returns name as <CODE>String</CODE>.
	 */
	public String getNextName() {
		// getAndIncrement keeps names unique across threads for one instance. The first name ends
		// in _1 and the next in _2.
		return path + temporaryId.getAndIncrement();
	}
}
