/*
 * An exclusive choice list that pairs each visible entry with a byte in a parallel Vector, matched
 * by index. Appends, deletes and sets change both together, so getSelectedByte can turn the
 * selected index back into its byte.
 */
package com.dradanor;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

class ByteChoiceGroup extends ChoiceGroup {
	private Vector values = new Vector( 16, 1 );

	public ByteChoiceGroup( String name, String[] elements, byte[] list ) {
		super( name, Choice.EXCLUSIVE, elements, null );

		// The byte at index i belongs to element i, so the pairing only holds when list has one
		// byte per element.
		for( int i = 0; i < list.length; i++ )
			values.addElement( new Byte( list[ i ] ) );
	}

	public byte getSelectedByte() {
		return ( (Byte) values.elementAt( super.getSelectedIndex() ) ).byteValue();
	}

	public int appendByte( String name, byte new_value ) {
		// At most 16 bytes are kept; past that nothing is added and -1 is returned.
		if( values.size() < 16 ) {
			values.addElement( new Byte( new_value ) );
			return super.append( name, null );
		} else
			return -1;
	}

	public void deleteAt( int index ) {
		values.removeElementAt( index );
		super.delete( index );
	}

	public void setByte( int index, String name, byte new_value ) {
		values.setElementAt( new Byte( new_value ), index );
		super.set( index, name, null );
	}

	public Vector getValues() {
		return values;
	}
}
