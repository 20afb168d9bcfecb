/*
 * Keeps small values in an RMS store whose name is a static field set by the constructor, so every
 * instance shares the last name passed in. Each public read or write opens the store (creating it
 * with one record holding vRms when it is missing), does one operation and closes it again.
 */
package control.store;

import javax.microedition.rms.RecordStore;

public final class SingleRecordStore {
	
	private static RecordStore store = null;
	private static String storeName = null;
	
	public SingleRecordStore( String name )
	{
		// A static assignment, so constructing another instance redirects every method to the new
		// name.
		SingleRecordStore.storeName = name;
	}
	
	// # ================================================================================ #
	// #																					  #
	// #	CREATE RMS																		  #
	// #																					  #
	// # ================================================================================ #
	
	private final static void openStore()
	{
		try
		{
			store = RecordStore.openRecordStore( storeName, false );
		}
		catch( Exception e )
		{
			try
			{
				store = RecordStore.openRecordStore( storeName, true );
				byte[] record = new byte[1];
				record[0] = vRms;
				// This class adds no other record, so in a store it created writeRecord and
				// readByte find only id 1.
				store.addRecord( record, 0, 1 );
			}
			catch( Exception e2 )
			{
				e2.printStackTrace();
			}
		}
	}
	
	public final static void writeRecord( final int index, final byte[] data )
	{
		openStore();
		// Skips the write when the store could neither be opened nor created.
		if( store == null ) return;
		
		try
		{
			store.setRecord( index, data, 0, data.length );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeStore();
		}
	}
	
	public final static int readByte( final int id, final int offset )
	{
		openStore();
		if( store == null ) return 0;
		
		int out = 0;
		try
		{
			// The byte is sign-extended, so a stored 0xFF reads back as -1; a missing store, a
			// missing record or an offset past the end gives 0.
			out = store.getRecord( id )[ offset ];
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeStore();
		}
		return out;
	}
	
	private static final byte vRms = 1;
	
	// # ================================================================================ #
	// #																					  #
	// #	CLOSE RMS																		  #
	// #																					  #
	// # ================================================================================ #
	
	private final static void closeStore()
	{
		if( store == null ) return;
		try
		{
			store.closeRecordStore();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		// Clearing the field lets a failed open leave store null, which writeRecord and readByte
		// test.
		store = null;
	}
	
	public final static boolean hasStore()
	{
		boolean found = false;
		String[] array;
		if( ( array = RecordStore.listRecordStores() ) == null ) return false;
		
		int i = array.length;
		while( --i >= 0 ) if( array[ i ].equals( storeName ) )
		{
			found = true;
			break;
		}
		return found;
	}
	
}
