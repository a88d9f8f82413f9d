package wia.issprofiler;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;
import com.oblano.amabr.util.TimeStamp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * <b>This class a part of the IS Service Profiler distribution kit.</b> <p>This
 * package provides the exclusion pattern storage services for the package
 * profiling process. <p>The patterns are kept in a property file stored in the
 * config folder. <p><b>Note:</b>The pattern keys with values starting with a '#'
 * character indicate the pattern key numbers and used internally to match the
 * patterns with the patern string values and are unique.
 */
final public class pkg_exclusion {

  /**
   * Static instance data.
   */
  final static pkg_exclusion _instance = new pkg_exclusion();

  private static final String CF_PKG_EXCL_PAT = "package.exclude.patterns";
  private static final String CF_PKG_EXCL_PAT_DISABLED = "package.exclude.patterns.disabled";

  /**
   * Static constructor.
   */
  static pkg_exclusion _newInstance() { return new pkg_exclusion(); }

  /**
   * Static casting - used for invoking methods on this class.
   */
  static pkg_exclusion _cast( Object o ) { return (pkg_exclusion)o; }

  /**
   * Get the active patterns for profiling.
   *
   * inputs:
   *  --- none ---
   *
   * outputs:
   * string patternLoadId     -- Package pattern load id.
   * record  patternList      -- List of active package patterns.
   *   string  key            -- Package pattern key.
   *   string  pattern        -- Package pattern regexp string.
   *
   */
  public static final void getActivePatterns( IData idata )
  throws ServiceException
  {
    IDataCursor c = idata.getCursor();

    try {
      int i;

      checkLoadedPatterns();
      if( mPatterns.count() > 0 ) {
        Vector vPatterns = new Vector( mPatterns.count() );
        for( i = 0; i < mPatterns.count(); i++ ) {
          String key = mPatterns.keyOf( i );
          boolean disabled = Boolean.valueOf(
            mPatternsDisabled.valueOf( key )
          ).booleanValue();
          if( !disabled ) {
            IData o = IDataFactory.create();
            IDataCursor oc = o.getCursor();
            oc.insertAfter( "key", key );
            oc.insertAfter( "pattern", mPatterns.valueOf( i ));

            // Release the record cursor before adding the record.
            oc.destroy(); vPatterns.add( o );
          }
        }
        IDataUtil.put(
          c, "patternList", (IData[])vPatterns.toArray( new IData[ 0 ] )
        );
        IDataUtil.put( c, "patternLoadId", mPatternLoadId.getValue() );
      }

    } catch( Exception e ) {
      throw new ServiceException( e );
    } finally {
      c.destroy();
    }
  }

  /**
   * Get the current package exclusion patterns.
   *
   * inputs:
   *  --- none ---
   *
   * outputs:
   * string patternLoadId     -- Package pattern load id.
   * record  patternList      -- List of all package patterns and their disabled
   *                             flag state.
   *   string  key            -- Package pattern key.
   *   string  pattern        -- Package pattern regexp string.
   *   string  disabled       -- Package pattern disabled flag.
   *
   */
  public static final void getPatterns( IData idata )
  throws ServiceException
  {
    IDataCursor c = idata.getCursor();

    try {
      int i;

      checkLoadedPatterns();
      if( mPatterns.count() > 0 ) {
        IData iPatterns[] = new IData[ mPatterns.count() ];
        for( i = 0; i < mPatterns.count(); i++ ) {
          iPatterns[ i ] = IDataFactory.create();
          IDataCursor oc = iPatterns[ i ].getCursor();
          String key = mPatterns.keyOf( i );
          oc.insertAfter( "key", key );
          oc.insertAfter( "pattern", mPatterns.valueOf( i ));
          oc.insertAfter(
            "disabled",
            String.valueOf(
              Boolean.valueOf(
                mPatternsDisabled.valueOf( key )
              )
            )
          );

          // Release the record cursor.
          oc.destroy();
        }
        IDataUtil.put( c, "patternList", iPatterns );
      }
      IDataUtil.put( c, "patternLoadId", mPatternLoadId.getValue() );

    } catch( Exception e ) {
      throw new ServiceException( e );
    } finally {
      c.destroy();
    }
  }

  /**
   * <t>INTERNAL USE ONLY</t> Load the package exclusion patterns.
   *
   * inputs-outputs:
   *    None
   */
  public static final void loadPatterns( IData idata )
  throws ServiceException
  {
    IDataCursor c = idata.getCursor();
    FileInputStream fp = null;

    try {
      fp = new FileInputStream( getConfigFile());

      // Load patterns.
      mConfigData = new Properties();
      mConfigData.load( fp );
      StringOfItems sConfigVals = new StringOfItems(
        mConfigData.getProperty( CF_PKG_EXCL_PAT ), ":"
      );
      StringOfItems sConfigDisabled = new StringOfItems(
        mConfigData.getProperty( CF_PKG_EXCL_PAT_DISABLED ), ":"
      );
      int i;
      resetKeyGen();

      // Create pattern key-value maps.
      mPatterns = new StringOfItems( "", ":" );
      mPatternsDisabled = new StringOfItems( "", ":" );
      for( i = 0; i < sConfigVals.count(); i++ ) {
        String key = getNextKey();
        mPatterns.set( key, sConfigVals.valueOf( i ));
        mPatternsDisabled.set(
          key, String.valueOf( Boolean.valueOf( sConfigDisabled.valueOf( i )))
        );
      }
      mPatternLoadId = new TimeStamp( new Date());

      // Cleanup.
      fp.close();

    } catch( Exception e ) {
      throw new ServiceException( e );
    } finally {
      c.destroy();

      // Close the file on the error path too; a second close does nothing.
      if( fp != null ) {
        try {
          fp.close();
        } catch( Exception e ) {
        }
      }
    }
  }

  /**
   * <t>INTERNAL USE ONLY</t> Save the package exclusion patterns.
   *
   * inputs-outputs:
   *    None
   */
  public static final void savePatterns( IData idata )
  throws ServiceException
  {
    IDataCursor c = idata.getCursor();
    FileOutputStream fp = null;

    try {
      if( mPatterns != null ) {
        int i;
        fp = new FileOutputStream( getConfigFileName());

        // Create pattern value strings for put.
        StringOfItems sConfigVals = new StringOfItems( "", ":" );
        StringOfItems sConfigDisabled = new StringOfItems( "", ":" );
        sConfigVals.setDropLastSeparator( true );
        sConfigDisabled.setDropLastSeparator( true );
        for( i = 0; i < mPatterns.count(); i++ ) {
          String key = mPatterns.keyOf( i );
          sConfigVals.set( mPatterns.valueOf( i ));
          sConfigDisabled.set( mPatternsDisabled.valueOf( key ));
        }

        // Save patterns.
        mConfigData.setProperty( CF_PKG_EXCL_PAT, sConfigVals.toString());
        mConfigData.setProperty( CF_PKG_EXCL_PAT_DISABLED, sConfigDisabled.toString());
        mConfigData.store( fp, "IS Service Profiler Admin Properties" );

        // Cleanup.
        fp.close();
      }

    } catch( Exception e ) {
      throw new ServiceException( e );
    } finally {
      c.destroy();

      // Close the file on the error path too; a second close does nothing.
      if( fp != null ) {
        try {
          fp.close();
        } catch( Exception e ) {
        }
      }
    }
  }

  /**
   * Set the currently stored package patterns.
   *
   * inputs:
   * string patternLoadId     -- Package pattern load id. (Was obtained by the
   *                             respective get service.)
   * string newPattern        -- New pattern to store.
   * string removePatternKeyList[]
   *   string key             -- Package pattern key to remove.
   * string disablePatternKeyList[]
   *   string key             -- Package pattern key to disable.
   *
   * outputs:
   * string message           -- Status message or error description.
   * string patternLoadId     -- Pattern load id. This must be kept for the
   *                             consecutive get/set operations.
   * record  patternList      -- Refreshed and up to date pattern list.
   *   string  key            -- Package pattern key.
   *   string  pattern        -- Package pattern regexp string.
   *   string  disabled       -- Package pattern disabled flag.
   */
  public static final void setPatterns( IData idata )
  throws ServiceException
  {
    IDataCursor c = idata.getCursor();
    String sRemovePatternKeyList[] = IDataUtil.getStringArray(
      c, "removePatternKeyList"
    );
    String sDisablePatternKeyList[] = IDataUtil.getStringArray(
      c, "disablePatternKeyList"
    );
    String sNewPattern = IDataUtil.getString( c, "newPattern" );
    String sPatternLoadId = IDataUtil.getString( c, "patternLoadId" );

    try {
      checkLoadedPatterns();
      if( sPatternLoadId == null ||
        !sPatternLoadId.equals( mPatternLoadId.getValue()))
      {
        IDataUtil.put(
          c, "message", "Invalid pattern Internal Load Id. Your pattern " +
            "changes have been discarded.\nThe package may have been " +
            "reloaded.\nPlease try again."
        );
      } else {
        mPatternsDisabled.removeAll();
        if( sRemovePatternKeyList != null ) {
          int i;
          for( i = 0; i < sRemovePatternKeyList.length; i++ ) {
            mPatterns.remove( sRemovePatternKeyList[ i ]);
          }
        }
        if( sDisablePatternKeyList != null ) {
          int i;
          for( i = 0; i < sDisablePatternKeyList.length; i++ ) {
            mPatternsDisabled.set( sDisablePatternKeyList[ i ], "true" );
          }
        }

        // Set new pattern if available.
        if( sNewPattern != null && sNewPattern.trim().length() > 0 ) {
          mPatterns.set( getNextKey(), sNewPattern );
        }
      }

      // Return refreshed pattern list.
      getPatterns( idata );

    } catch( Exception e ) {
      throw new ServiceException( e );
    } finally {
      c.destroy();
    }
  }

  /**
   * Get the config file, creating it if it does not exist.
   */
  private static File getConfigFile()
  throws Exception
  {
    File f = new File( getConfigFileName());

    f.createNewFile();
    return f;
  }

  /**
   * Get the filename of the package configuration data file.
   */
  private static String getConfigFileName()
  throws Exception
  {
    if( null == mphConfigFileName ) {
      IData i = IDataFactory.create();
      IDataCursor c = i.getCursor();
      c.insertAfter( "create", new Boolean( true ));
      c.destroy();
      c = null;
      i = Service.doInvoke(
        "wia.pub.ecosys.dir", "getConfigDir", i
      );
      if( null != i ) {
        c = i.getCursor();
        mphConfigFileName = IDataUtil.getString( c, "dir" );
        if( null == mphConfigFileName ) {
          throw new ServiceException( IDataUtil.getString( c, "message" ));
        }
        c.destroy(); c = null; i = null;
      }
      if( null == mphConfigFileName ) {
        throw new ServiceException(
          "Could not create the config folder for the properties."
        );
      }
      mphConfigFileName = new StringBuffer().append(
        mphConfigFileName
      ).append( File.separator ).append( "admin.cnf" ).toString();
    }
    return mphConfigFileName;
  }

  /**
   * Get the path above, where the current package is loaded.
   */
  private static String getPackagePath()
  throws Exception
  {
    if( mphPackagePath == null ) {
      mphPackagePath = new StringBuffer().append(
        "packages"
      ).append( File.separator ).append(
        InvokeState.getCurrentService().getPackage().getName()
      ).toString();
    }
    return mphPackagePath;
  }

  /**
   * Load the patterns if they are not loaded yet.
   */
  private static void checkLoadedPatterns()
  throws Exception
  {

    // Auto-load patterns.
    if( mPatterns == null ) {
      loadPatterns( IDataFactory.create());
    }
  }

  /**
   * Generate the next pattern key.
   */
  private static String getNextKey()
  throws Exception
  {
      return new StringBuffer().append( "#" ).append( ++mKey ).toString();
  }

  /**
   * Reset the pattern key counter.
   */
  private static void resetKeyGen()
  throws Exception
  {
      mKey = 0;
  }

  // Configuration data placeholders.
  private static String mphPackagePath = null;
  private static String mphConfigFileName = null;
  private static Properties mConfigData = null;

  // Pattern data placeholders.
  private static StringOfItems mPatterns = null;
  private static StringOfItems mPatternsDisabled = null;
  private static TimeStamp mPatternLoadId = new TimeStamp(
    new Date()
  );

  // Temporary pattern key counter.
  //
  // NOTE: This is not intented to be threadsafe.
  private static int mKey = 0;

}
