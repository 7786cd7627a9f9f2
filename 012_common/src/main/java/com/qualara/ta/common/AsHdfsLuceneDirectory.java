/*
 * Adapts a Lucene index directory onto a FileSystemProvider. Each Lucene file name is resolved by
 * appending it to the directory path, and reads and writes go through the provider's input and
 * output streams. Writes pass through an output wrapper that feeds every byte to a CRC32 checksum
 * before it reaches the stream. Reads use an input that covers a window from off to end of a file,
 * so a slice reopens the same file at a shifted start. Locking is in-process only, through
 * SingleInstanceLockFactory, and close, sync and syncMetaData do nothing.
 */
package com.qualara.ta.common;

import com.qualara.ae.filesystem.FileSystemMeta;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsInputStream;
import com.qualara.ae.filesystem.FsOutputStream;
import com.qualara.utilities.path.Path;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.BufferedChecksum;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SingleInstanceLockFactory;

public class AsHdfsLuceneDirectory extends BaseDirectory {
	
	/**
	 * The checksum covers every byte written since construction or since the last reset, in the
	 * same order the bytes reach the stream.
	 */
	public class AsHdfsIndexOutput extends IndexOutput{
			
		private FsOutputStream outputStream = null;
		
		/**
		 * BufferedChecksum batches updates before passing them to CRC32, and getChecksum returns
		 * the running value of all bytes written so far.
		 */
		private final Checksum crc = new BufferedChecksum(new CRC32());
		
		public AsHdfsIndexOutput(FsOutputStream os, String resourceDescription, String name) {
			super(resourceDescription, name);
			outputStream = os;
		}

		@Override
		public void close() throws IOException {
			outputStream.close();
		}

		@Override
		public long getFilePointer() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void writeByte(byte b) throws IOException {
			if (crc != null) {
				crc.update(b);
			}
			outputStream.write(b);
		}

		@Override
		public void writeBytes(byte[] b, int offset, int len) throws IOException {
			if (crc != null) {
				crc.update(b, offset, len);
			}			
			outputStream.write(b, offset, len);
		}
		
		@Override
		public long getChecksum() throws IOException{			
			return crc.getValue();
		}
		
		/**
		 * Clears only the checksum; bytes already written to the stream stay where they are.
		 */
		public void reset(){
			crc.reset();
		}
	}
	
	/**
	 * Positions reported by getFilePointer and taken by seek are relative to off, while the
	 * underlying stream works in absolute file positions.
	 */
	private class AsHdfsIndexInput extends IndexInput {

		// Logger
		private final Logger log = LogManager.getLogger(AsHdfsIndexInput.class);

		// Internal path to the file
		private Path path = null;

		// Equivalent to File input stream from the FileSystemProvider
		private FsInputStream in = null; 
		
		/**
		 * Set on clones so that close returns at once and leaves the clone's stream open.
		 */
		private boolean isClone = false;
		
		protected final long off, end;		
		
		/**
		 * This constructor only valid when we are creating the original input stream.
		 * For slices the other constructor variation is used.
		 * @param resourceDescription
		 * @throws IOException
		 */
		public AsHdfsIndexInput(String resourceDescription) throws IOException{
			super(resourceDescription);
			if(log.isEnabled(Level.DEBUG)){
				log.debug("AsHdfsIndexInput("+resourceDescription+")");
			}
			init(resourceDescription);
			// A whole-file view: the window starts at 0 and ends at the stored file size.
			end = fs.getMetaData(path).getSize();
			off = 0;
		}
		
		/**
		 * Other constructor variation. For slices so we can fill in the private variables 
		 * with propper start , end and length.
		 * @param resourceDescription
		 * @throws IOException 
		 */
		public AsHdfsIndexInput(String resourceDescription, String path, long off, long length) throws IOException{
			super(resourceDescription);
			if(log.isEnabled(Level.DEBUG)){
				log.debug("AsHdfsIndexInput("+resourceDescription+") offset="+off+"length="+length);
			}
			init(path);
			// The seek runs before off is assigned, so the final field still holds Java's default
			// of 0 and the stream lands at absolute position off. For example, a slice with
			// off=100 and length=50 starts its stream at 100, has end=150 and reports length 50.
			seek (off);
			this.off = off;
		    end = off + length;			
		}
		
		/**
		 * Opens a fresh stream on the named file, or throws FileNotFoundException if the provider
		 * reports that the file does not exist.
		 */
		private void init(String resourceDescriptionPath) throws IOException{
			
			if(log.isEnabled(Level.DEBUG)){
				log.debug("AsHdfsIndexInput init ("+resourceDescriptionPath+")");
			}
			path = new Path(resourceDescriptionPath);
			if(!fs.exists(path)){
				throw new FileNotFoundException(path.asString());
			}else{
				in = fs.readFile(path);
			}
		}
		
		@Override
		public void close() throws IOException {
			
			if(isClone){
				//Ignore for clone
				return;
			}else{
				in.close();
			}
			
		}

		@Override
		public long getFilePointer() {
			try {
				// For example, with the stream at absolute position 130 and off=100, the pointer
				// is 30.
				return (in.getPos()-off);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public long length() {
			
			long length = (end-off);
			if(log.isEnabled(Level.DEBUG)){
				log.debug("AsHdfsIndexInput length("+toString()+")="+length);
			}
			return length;
		}

		@Override
		public byte readByte() throws IOException {
			return (byte)in.read();
		}

		/**
		 * Loops because a single read may return fewer bytes than asked for. A negative count
		 * before len bytes have arrived means the file ended, and the loop throws EOFException.
		 */
		@Override
		public void readBytes(byte[] b, int offset, int len) throws IOException {
			int total = 0;
			while (total < len) {
				int n = in.read(b, offset + total, len - total);
				if (n < 0) {
					throw new EOFException("read past EOF: " + this);
				}
				total += n;
			}
		}
		
		@Override
		public void seek(long pos) throws IOException {
			// pos is relative to the start of this slice
			in.seek(off + pos);
		}
		
		@Override
		public IndexInput clone(){
			// The clone opens its own stream on the same file at the same absolute position, so
			// reading from the clone does not move the original's position.
			final AsHdfsIndexInput clone = (AsHdfsIndexInput) super.clone();
			clone.isClone = true;
			try {
				clone.in = fs.readFile(path);
				clone.in.seek(in.getPos());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return clone;
		}
		
		@Override
		public IndexInput slice(String sliceDescription, long offset, long sliceLength) throws IOException {
			
			if(log.isEnabled(Level.DEBUG)){
				log.debug("AsHdfsIndexInput slice("+toString()+", slice="+sliceDescription+") slice offset="+offset+", sliceLength="+sliceLength+", fileLength="+length());	
			}
			
			// Bounds are checked against this view's length, not the file's. For example, in a
			// view of length 50, offset 40 with sliceLength 20 gives 60 > 50, so the slice is
			// rejected.
			if (offset < 0 || sliceLength < 0 || offset + sliceLength > length()) {
			      throw new IllegalArgumentException("slice() "+sliceDescription+" out of bounds: offset=" + offset + ",length=" + sliceLength + ", fileLength="+ length() + ": "  + this);
			}
    
			// Offset is relative to this view, so off is added: a slice at offset 10 inside a view
			// starting at 100 begins at absolute 110.
			return new AsHdfsIndexInput(getFullSliceDescription(sliceDescription), path.asString(), off + offset, sliceLength);
		}	
	}

	private static final Logger log = LogManager.getLogger(AsHdfsLuceneDirectory.class);
	
	FileSystemProvider fs = null;
	Path dir = null;
	
	public AsHdfsLuceneDirectory (String path, FileSystemProvider fs){
		super(new SingleInstanceLockFactory());
		this.fs = fs;
		dir = new Path(path);
	}
	
	@Override
	public void close() throws IOException {	
	}

	@Override
	public long fileLength(String name) throws IOException {
		FileSystemMeta metaData = fs.getMetaData(dir.appendPart(name));
		return metaData.getSize();
	}
	

	@Override
	public String[] listAll() throws IOException {
		// A null result means either an existing empty directory or a missing one; the exists
		// check tells the two apart.
		List<Path> folders = fs.readFolder(dir);
		if (folders==null) {
			if(fs.exists(dir)){
				return new String[0];
			}
			throw new IllegalArgumentException("Directory: "+ dir +" does not exist!");
		}		

		String[] files = new String[folders.size()];
		int i=0;
		for(Path folder:folders)
		{
			files[i]=folder.asString();
			i++;
		}
		return files;
	}	
	

	@Override
	public IndexInput openInput(String name, IOContext context) throws IOException {
		return new AsHdfsIndexInput( dir.appendPart(name).asString());	
	}
	

	@Override
	public void deleteFile(String name) throws IOException {
		fs.delete(dir.appendPart(name));;	
	}	

	@Override
	public IndexOutput createOutput(String name, IOContext context)	throws IOException {
		// Refuses to replace an existing file, so each name is written at most once through this
		// method.
		if(fs.exists(dir.appendPart(name))){
			throw new IOException("File ["+name+"] already exists.");
		}
		FsOutputStream os = fs.createFile(dir.appendPart(name), true);		
		return new AsHdfsIndexOutput(os, new String("AsHdfsLuceneDirectory"), name);
	}

	@Override
	public void sync(Collection<String> names) throws IOException {
	}

	@Override
	public void syncMetaData() throws IOException {
		// No-op.
	}

	@Override
	public void rename(String source, String dest) throws IOException {
		if(log.isEnabled(Level.DEBUG)){
			log.debug("AsHdfsLuceneDirectory rename "+source+"->"+dest + "(ie "+dir.appendPart(source) +"->"+dest+")");
		}
		
		//Important that we do not overwrite here.
		boolean result = fs.rename(dir.appendPart(source), dest, false);
		if(! result){
			throw new IOException("rename "+ dir.appendPart(source) +"->"+dest+" failed.");
		}
	}

	@Override
	public IndexOutput createTempOutput(String prefix, String suffix, IOContext context) throws IOException {
	    // The random UUID keeps temporary names apart, and they still pass createOutput's
	    // existence check.
	    String name = "_temp_"+prefix + UUID.randomUUID() + suffix;
	    return createOutput(name, context);
	}

	@Override
	public Set<String> getPendingDeletions() throws IOException {
		// Always returns an empty set, because deleteFile calls fs.delete directly and keeps no
		// list of deletions still to be done.
		return new HashSet<String>();	
	}
}
