package welroren.secsignerext;

import java.io.DataInput;

/**
 * This is an extension of {@link DataInput}, allowing to move the 'read head' within the stream.
 */
public interface SeekableInput extends DataInput {

	/**
	 * Moves the 'read head' in the input stream to the given offset.
	 *
	 * @param pos the new position
	 */
	void seek(long pos);

	/**
	 * Determines the current position of the 'read head' within the stream in bytes.
	 *
	 * @return the current position.
	 */
	long getPosition();

	/**
	 * Retrieves the total length of the input in bytes.
	 *
	 * @return the length.
	 */
	long getLength();

}
