/*
 * Stores game progress in a MIDP record store as six records, each built as a DataOutputStream
 * byte stream. The records hold scene values, flags, equipment values with table sizes, skill and
 * equipment tables, mission event types, and party counters. openOrCreateStore builds the store on
 * first use, adding records 1 to 6 in that order. save overwrites them by id, and each load method
 * reads one record back into a static array. Every method opens and closes the shared store field
 * itself, and loadSizes must run before loadTables, which sizes its pair tables from it.
 */
package control.store;

import game.ui.GameScene;

import game.ui.GameScreen;

import game.data.EventData;

import game.data2.GameData;

import control.GameState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData
{
	// RMS
	private static RecordStore store = null;
	/**
	 * Used by save and every loader; openOrCreateStore and storeExists take the name as a
	 * parameter instead.
	 */
	public static String storeName = "rec01";
	
	// EVENT DATA
	public static EventData current = null;
	
	// SETTINGS
	public static int[] settings = null;
	/**
	 * Filled by loadFlags with one value per entry of GameState.flags.
	 */
	public static boolean[] flags = null;
	/**
	 * Eleven values from record 3, filled by loadSizes; loadTables reads slots 6 to 10 and fails
	 * while this is still null.
	 */
	public static int[] sizes = null;
	/**
	 * Eight tables from record 4, in the slot order that loadTables assigns.
	 */
	public static int[][][] tables = null;
	/**
	 * Six arrays from record 6, filled by loadCounters: three of length 3 followed by three of
	 * length 4.
	 */
	public static int[][] counters = null;
	/**
	 * One (number, type) row per mission entry, filled by loadIndexTable.
	 */
	public static int[][] indexTable = null;
	
	
	// # ================================================================================ #
	// #																					  #
	// #	CREATE NEW RMS																  #
	// #																					  #
	// # ================================================================================ #
	
	public static void openOrCreateStore( final String name )
	{
		// An existing store is opened unchanged; only a missing store falls through to creation.
		// The store is left open for the caller to close, unless it could not be built.
		try
		{
			// Opening with create set to false throws when no store of this name exists, which is
			// what sends control into the building branch.
			store = RecordStore.openRecordStore( name, false );
		}
		catch( Exception e )
		{
			try
			{
				// Create Store
				store = RecordStore.openRecordStore( name, true );
				ByteArrayOutputStream bos;
				DataOutputStream dos;
				byte[] record;
				
				// Save Indexed Variables
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream( bos );
				// Record 1: every savedState value followed by four single ints, which
				// loadSettings expects in its slots 7 to 10.
				for( int i = 0; i < GameScene.savedState.length; i++ ) dos.writeInt( GameScene.savedState[ i ] );
				dos.writeInt( GameState.currentScene );
				dos.writeInt( GameState.spawnIndex );
				dos.writeInt( GameData.difficulty );
				dos.writeInt( GameData.stealthSteps );
				record = bos.toByteArray();
				store.addRecord( record, 0, record.length );
				dos.close();
				bos.close();
				
				// Save Flags
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream( bos );
				// Record 2: one byte per flag, since writeBoolean writes 1 or 0.
				for( int i = 0; i < GameState.flags.length; i++ ) dos.writeBoolean( GameState.flags[ i ] );
				record = bos.toByteArray();
				store.addRecord( record, 0, record.length );
				dos.close();
				bos.close();
				
				// Save Sizes
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream( bos );
				dos.writeInt( GameData.weaponKind );
				dos.writeInt( GameData.partySize );
				dos.writeInt( GameData.weaponId );
				dos.writeInt( GameData.armorId );
				dos.writeInt( GameData.weaponLevel );
				dos.writeInt( GameData.armorLevel );
				// Slots 6 to 10 of this record hold the row counts of gloves, blades, spears, armors
				// and tileMap, in that order. loadTables sizes its pair tables from them.
				dos.writeInt( GameData.gloves.length);
				dos.writeInt( GameData.blades.length);
				dos.writeInt( GameData.spears.length);
				dos.writeInt( GameData.armors.length);
				dos.writeInt( GameData.tileMap.length);
				record = bos.toByteArray();
				store.addRecord( record, 0, record.length );
				dos.close();
				bos.close();
				
				// Save Indexed Tables
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream( bos );
				// Record 4: each skill table is written for rows 0 to 2 using row 0's length for
				// every row, and loadTables reads them back as 13, 13 and 11 columns, so those
				// lengths must agree.
				for( int i = 0; i < 3; i++ ) for( int j = 0; j < GameData.skillUses[ 0 ].length; j++ ) dos.writeInt( GameData.skillUses[ i ][ j ] );
				for( int i = 0; i < 3; i++ ) for( int j = 0; j < GameData.skillLevels[ 0 ].length; j++ ) dos.writeInt( GameData.skillLevels[ i ][ j ] );
				for( int i = 0; i < 3; i++ ) for( int j = 0; j < GameData.skills[ 0 ].length; j++ ) dos.writeInt( GameData.skills[ i ][ j ] );
				// The pair tables follow two ints per row, with the row counts taken from the same
				// arrays whose lengths went into record 3.
				for( int i = 0; i < GameData.tileMap.length; i++ ) for( int j = 0; j < 2; j++ ) dos.writeInt( GameData.tileMap[ i ][ j ] );
				for( int i = 0; i < GameData.gloves.length; i++ ) for( int j = 0; j < 2; j++ ) dos.writeInt( GameData.gloves[ i ][ j ] );
				for( int i = 0; i < GameData.blades.length; i++ ) for( int j = 0; j < 2; j++ ) dos.writeInt( GameData.blades[ i ][ j ] );
				for( int i = 0; i < GameData.spears.length; i++ ) for( int j = 0; j < 2; j++ ) dos.writeInt( GameData.spears[ i ][ j ] );
				for( int i = 0; i < GameData.armors.length; i++ ) for( int j = 0; j < 2; j++ ) dos.writeInt( GameData.armors[ i ][ j ] );
				record = bos.toByteArray();
				store.addRecord( record, 0, record.length );
				dos.close();
				bos.close();
				
				// Save Index Table
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream( bos );
				// Record 5: entries are looked up by the keys "1" to "n", where n is the entry
				// count, and stored as (key number, type) pairs; for three entries the ints are 1,
				// t1, 2, t2, 3, t3.
				for( int i = 1; i <= GameScreen.missionFile.entries.size(); i++ )
				{
					current = (EventData)GameScreen.missionFile.entries.get( Integer.toString( i ) );
					dos.writeInt( i );
					dos.writeInt( current.type );
				}
				record = bos.toByteArray();
				store.addRecord( record, 0, record.length );
				dos.close();
				bos.close();
				
				// Save Counters
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream( bos );
				// Record 6: 3 + 3 + 3 + 4 + 4 + 4 = 21 ints, 84 bytes, in the order loadCounters
				// reads them.
				for( int i = 0; i < 3; i++ ) dos.writeInt( GameData.skillCounts[ i ] );
				for( int i = 0; i < 3; i++ ) dos.writeInt( GameData.partyMembers[ i ] );
				for( int i = 0; i < 3; i++ ) dos.writeInt( GameData.allySkillCounts[ i ] );
				for( int i = 0; i < 4; i++ ) dos.writeInt( GameData.levels[ i ] );
				for( int i = 0; i < 4; i++ ) dos.writeInt( GameData.experience[ i ] );
				for( int i = 0; i < 4; i++ ) dos.writeInt( GameData.hitPoints[ i ] );
				record = bos.toByteArray();
				store.addRecord( record, 0, record.length );
				dos.close();
				bos.close();
			}
			catch ( Exception e2 )
			{
				// A store left with fewer than six records would be opened as it is from then on,
				// so it is dropped and the next open builds it again.
				e2.printStackTrace();
				closeStore();
				store = null;
				try
				{
					RecordStore.deleteRecordStore( name );
				}
				catch( Exception e3 )
				{
					e3.printStackTrace();
				}
			}
		}
	}
	
	// # ================================================================================ #
	// #																					  #
	// #	SAVE DATA																	  #
	// #																					  #
	// # ================================================================================ #
	
	public static void save()
	{
		// On first use this builds the store already filled with the current values, and the
		// writes below then set the same values again.
		openOrCreateStore( storeName );
		// Nothing is written when the store could neither be opened nor built.
		if( store == null )	return;
		
		try
		{
			ByteArrayOutputStream bos;
			DataOutputStream dos;
			byte[] record;
			
			// Save Indexed Variables
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream( bos );
			for( int i = 0; i < GameScene.savedState.length; i++ ) dos.writeInt( GameScene.savedState[ i ] );
			dos.writeInt( GameState.currentScene );
			dos.writeInt( GameState.spawnIndex );
			dos.writeInt( GameData.difficulty );
			dos.writeInt( GameData.stealthSteps );
			record = bos.toByteArray();
			// setRecord replaces an existing record, so ids 1 to 6 must already be present, as
			// openOrCreateStore ensures for a store it built.
			store.setRecord( 1, record, 0, record.length );
			dos.close();
			bos.close();
			
			// Save Flags
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream( bos );
			for( int i = 0; i < GameState.flags.length; i++ ) dos.writeBoolean( GameState.flags[ i ] );
			record = bos.toByteArray();
			store.setRecord( 2, record, 0, record.length );
			dos.close();
			bos.close();
			
			// Save Sizes
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream( bos );
			dos.writeInt( GameData.weaponKind );
			dos.writeInt( GameData.partySize );
			dos.writeInt( GameData.weaponId );
			dos.writeInt( GameData.armorId );
			dos.writeInt( GameData.weaponLevel );
			dos.writeInt( GameData.armorLevel );
			dos.writeInt( GameData.gloves.length);
			dos.writeInt( GameData.blades.length);
			dos.writeInt( GameData.spears.length);
			dos.writeInt( GameData.armors.length);
			dos.writeInt( GameData.tileMap.length);
			record = bos.toByteArray();
			store.setRecord( 3, record, 0, record.length );
			dos.close();
			bos.close();
			
			// Save Indexed Tables
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream( bos );
			for( int i = 0; i < 3; i++ ) for( int j = 0; j < GameData.skillUses[ 0 ].length; j++ ) dos.writeInt( GameData.skillUses[ i ][ j ] );
			for( int i = 0; i < 3; i++ ) for( int j = 0; j < GameData.skillLevels[ 0 ].length; j++ ) dos.writeInt( GameData.skillLevels[ i ][ j ] );
			for( int i = 0; i < 3; i++ ) for( int j = 0; j < GameData.skills[ 0 ].length; j++ ) dos.writeInt( GameData.skills[ i ][ j ] );
			for( int i = 0; i < GameData.tileMap.length; i++ ) for( int j = 0; j < 2; j++ ) dos.writeInt( GameData.tileMap[ i ][ j ] );
			for( int i = 0; i < GameData.gloves.length; i++ ) for( int j = 0; j < 2; j++ ) dos.writeInt( GameData.gloves[ i ][ j ] );
			for( int i = 0; i < GameData.blades.length; i++ ) for( int j = 0; j < 2; j++ ) dos.writeInt( GameData.blades[ i ][ j ] );
			for( int i = 0; i < GameData.spears.length; i++ ) for( int j = 0; j < 2; j++ ) dos.writeInt( GameData.spears[ i ][ j ] );
			for( int i = 0; i < GameData.armors.length; i++ ) for( int j = 0; j < 2; j++ ) dos.writeInt( GameData.armors[ i ][ j ] );
			record = bos.toByteArray();
			store.setRecord( 4, record, 0, record.length );
			dos.close();
			bos.close();
			
			// Save Index Table
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream( bos );
			for( int i = 1; i <= GameScreen.missionFile.entries.size(); i++ )
			{
				current = (EventData)GameScreen.missionFile.entries.get( Integer.toString( i ) );
				dos.writeInt( i );
				dos.writeInt( current.type );
			}
			record = bos.toByteArray();
			store.setRecord( 5, record, 0, record.length );
			dos.close();
			bos.close();
			
			// Save Counters
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream( bos );
			for( int i = 0; i < 3; i++ ) dos.writeInt( GameData.skillCounts[ i ] );
			for( int i = 0; i < 3; i++ ) dos.writeInt( GameData.partyMembers[ i ] );
			for( int i = 0; i < 3; i++ ) dos.writeInt( GameData.allySkillCounts[ i ] );
			for( int i = 0; i < 4; i++ ) dos.writeInt( GameData.levels[ i ] );
			for( int i = 0; i < 4; i++ ) dos.writeInt( GameData.experience[ i ] );
			for( int i = 0; i < 4; i++ ) dos.writeInt( GameData.hitPoints[ i ] );
			record = bos.toByteArray();
			store.setRecord( 6, record, 0, record.length );
			dos.close();
			bos.close();
		}
		catch( Exception e )
		{
			// A failure part way stops the remaining writes: records written before it keep the
			// new values and the rest keep the old ones.
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and on failure alike, pairing the single open made above.
			closeStore();
		}
	}
	
	// # ================================================================================ #
	// #																					  #
	// #	LOAD DATA																	  #
	// #																					  #
	// # ================================================================================ #
	
	public static int[][] loadIndexTable()
	{
		openOrCreateStore( storeName );
		try
		{
			// There is no null test on store here; if the store could not be built, the exception
			// is caught below and null is returned.
			byte[] record = store.getRecord( 5 );
			// Sized by the current entry count; if that count exceeds what was saved, reading runs
			// past the record's end and the method returns null.
			indexTable = new int[ GameScreen.missionFile.entries.size() ][ 2 ];	
				
			ByteArrayInputStream bis = new ByteArrayInputStream( record );
			DataInputStream dis = new DataInputStream( bis );
			for( int i = 0; i < GameScreen.missionFile.entries.size(); i++ )
			{
				current = (EventData)GameScreen.missionFile.entries.get( Integer.toString( i ) );
				// Row i gets the pair written for key i + 1, so indexTable[0] is {1, type of entry
				// "1"}.
				indexTable[i][0] = dis.readInt();
				indexTable[i][1] = dis.readInt();
			}
			dis.close();
			bis.close();
			
			return indexTable;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeStore();
		}
		return null;
	}
	
	public static int[][][] loadTables()
	{
		openOrCreateStore( storeName );
		try
		{
			// The record is read whole before any array is built, so a missing store or record
			// fails before tables changes.
			byte[] record = store.getRecord( 4 );
			tables = new int[8][][];
			
			// These column counts are fixed, while save writes the live row lengths; if they
			// differ, every later table is read from the wrong offset.
			int[][] skillUses = new int[3][13];
			int[][] skillLevels = new int[3][13];
			int[][] skills = new int[3][11];
			// Throws when loadSizes has not run, since sizes is then null; the exception is caught
			// below and null is returned.
			int[][] gloves = new int[sizes[6]][2];
			int[][] blades = new int[sizes[7]][2];
			int[][] spears = new int[sizes[8]][2];
			int[][] armors = new int[sizes[9]][2];
			// tileMap is sized by sizes[10], the tileMap count, and is read first because its
			// pairs follow the fixed tables in record 4. As a result, tables[3] holds tileMap,
			// and tables[4] to tables[7] hold gloves, blades, spears and armors.
			int[][] tileMap = new int[sizes[10]][2];
			
			ByteArrayInputStream bis = new ByteArrayInputStream( record );
			DataInputStream dis = new DataInputStream( bis );
			for( int i = 0; i < 3; i++) for( int j = 0; j < skillUses[0].length; j++) skillUses[ i ][ j ] = dis.readInt();
			for( int i = 0; i < 3; i++) for( int j = 0; j < skillLevels[0].length; j++) skillLevels[ i ][ j ] = dis.readInt();
			for( int i = 0; i < 3; i++) for( int j = 0; j < skills[0].length; j++) skills[ i ][ j ] = dis.readInt();
			for( int i = 0; i < tileMap.length; i++ ) for( int j = 0; j < 2; j++) tileMap[ i ][ j ] = dis.readInt();
			for( int i = 0; i < gloves.length; i++ ) for( int j = 0; j < 2; j++) gloves[ i ][ j ] = dis.readInt();
			for( int i = 0; i < blades.length; i++ ) for( int j = 0; j < 2; j++) blades[ i ][ j ] = dis.readInt();
			for( int i = 0; i < spears.length; i++ ) for( int j = 0; j < 2; j++) spears[ i ][ j ] = dis.readInt();
			for( int i = 0; i < armors.length; i++ ) for( int j = 0; j < 2; j++) armors[ i ][ j ] = dis.readInt();
			
			// The arrays are new on each call and are both returned and kept in the static tables
			// field.
			tables[0] = skillUses;
			tables[1] = skillLevels;
			tables[2] = skills;
			tables[3] = tileMap;
			tables[4] = gloves;
			tables[5] = blades;
			tables[6] = spears;
			tables[7] = armors;
			
			dis.close();
			bis.close();
			
			return tables;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeStore();
		}
		return null;
	}
	
	public static int[][] loadCounters()
	{
		openOrCreateStore( storeName );
		try
		{
			byte[] record = store.getRecord( 6 );
			// Slots 0 to 5 receive skillCounts, partyMembers, allySkillCounts, levels, experience
			// and hitPoints, in the order record 6 stores them.
			counters = new int[6][];
			
			int[] skillCounts = new int[3];
			int[] partyMembers = new int[3];
			int[] allySkillCounts = new int[3];
			int[] levels = new int[4];
			int[] experience = new int[4];
			int[] hitPoints = new int[4];
			
			ByteArrayInputStream bis = new ByteArrayInputStream( record );
			DataInputStream dis = new DataInputStream( bis );
			for( int i = 0; i < 3; i++) skillCounts[ i ] = dis.readInt();
			for( int i = 0; i < 3; i++) partyMembers[ i ] = dis.readInt();
			for( int i = 0; i < 3; i++) allySkillCounts[ i ] = dis.readInt();
			for( int i = 0; i < 4; i++) levels[ i ] = dis.readInt();
			for( int i = 0; i < 4; i++) experience[ i ] = dis.readInt();
			for( int i = 0; i < 4; i++) hitPoints[ i ] = dis.readInt();
			
			counters[0] = skillCounts;
			counters[1] = partyMembers;
			counters[2] = allySkillCounts;
			counters[3] = levels;
			counters[4] = experience;
			counters[5] = hitPoints;
			
			dis.close();
			bis.close();
			
			return counters;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeStore();
		}
		
		return null;
	}
	
	public static int[] loadSizes()
	{
		openOrCreateStore( storeName );
		
		try
		{
			byte[] record = store.getRecord( 3 );
			// Eleven ints: weaponKind, partySize, weaponId, armorId, weaponLevel, armorLevel, then
			// the five row counts written into record 3.
			sizes = new int[11];
			ByteArrayInputStream bis = new ByteArrayInputStream( record );
			DataInputStream dis = new DataInputStream( bis );
			for( int i = 0; i < sizes.length; i++ ) sizes[ i ] = dis.readInt();
			dis.close();
			bis.close();
			return sizes;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeStore();
		}
		return null;
	}
	
	public static boolean[] loadFlags()
	{
		openOrCreateStore( storeName );
		
		try
		{
			byte[] record = store.getRecord( 2 );
			// Sized from the live flag array, not from the record, so a record with fewer flags
			// ends in an exception and a null return, while extra saved flags are ignored.
			flags = new boolean[ GameState.flags.length ];
			ByteArrayInputStream bis = new ByteArrayInputStream( record );
			DataInputStream dis = new DataInputStream( bis );
			for( int i = 0; i < flags.length; i++ ) flags[ i ] = dis.readBoolean();
			dis.close();
			bis.close();
			return flags;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeStore();
		}
		
		return null;
	}
	
	public static int[] loadSettings()
	{
		openOrCreateStore( storeName );
		
		// Returning before the try skips the finally, which is fine because nothing was opened.
		if( store == null )	return null;

		try
		{
			byte[] record = store.getRecord( 1 );
			// Slots 0 to 6 take savedState and slots 7 to 10 are fixed, so savedState must hold
			// exactly seven values for the fields to land where they were written.
			settings = new int[11];
			ByteArrayInputStream bis = new ByteArrayInputStream( record );
			DataInputStream dis = new DataInputStream( bis );
			for( int i = 0; i < GameScene.savedState.length; i++ ) settings[ i ] = dis.readInt();
			settings[ 7 ] = dis.readInt();	// currentScene
			settings[ 8 ] = dis.readInt();	// spawnIndex
			settings[ 9 ] = dis.readInt();	// difficulty
			settings[ 10 ] = dis.readInt();	// stealthSteps
			dis.close();
			bis.close();
			return settings;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeStore();
		}
		
		return null;
	}
	
	// # ================================================================================ #
	// #																					  #
	// #	LOAD RMS																	  #
	// #																					  #
	// # ================================================================================ #
	
	public static boolean storeExists( final String name )
	{
		boolean found = false;
		String[] array;
		// listRecordStores returns null when the MIDlet suite owns no record stores.
		if( ( array = RecordStore.listRecordStores() ) == null ) return false;
		
		int i = array.length;
		// Scans from the last name back to the first and stops at the first match; the store
		// itself is never opened.
		while( --i >= 0 ) if( array[ i ].equals( name ) )
		{
			found = true;
			break;
		}
		return found;
	}
	
	// # ================================================================================ #
	// #																					  #
	// #	CLOSE RMS																		  #
	// #																					  #
	// # ================================================================================ #
	
	private static void closeStore()
	{
		// RMS keeps a store open until closeRecordStore has been called once per open, so each
		// method pairs its single open with one call here.
		if( store == null ) return;
		try
		{
			store.closeRecordStore();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
}
