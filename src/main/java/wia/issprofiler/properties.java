package wia.issprofiler;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * <b>This class a part of the IS Service Profiler distribution kit.</b> <p>This
 * package provides the access services for the properties of the IS profiler.
 */
final public class properties {

  /**
   * Static instance data.
   */
  final static properties _instance = new properties();

  /**
   * Static constructor.
   */
  static properties _newInstance() { return new properties(); }

  /**
   * Static casting - used for invoking methods on this class.
   */
  static properties _cast( Object o ) { return (properties)o; }

  /**
   * Get a named property value from the service profiler property store.
   *
   * inputs:
   * string name              -- Property name to get the value of.
   * string default           -- Default value to return if the property value
   *                             was not found.
   *
   * outputs:
   * string value             -- Property value.
   *
   */
  public static final void getProperty( IData idata )
  throws ServiceException
  {

    // The properties are reloaded once if the named property is not found.
    loadProperties( false );
    IDataCursor c = idata.getCursor();

    // Get property name.
    String name = IDataUtil.getString( c, "name" );
    String value = null;
    String defaultValue  = IDataUtil.getString( c, "default" );
    if( name != null ) {
      boolean bReloaded = false;
      while(
        null == ( value = mConfigData.getProperty( name )) && !bReloaded )
      {
        bReloaded = true;
        loadProperties( bReloaded );
      }
      if( null == value && null != defaultValue ) {
        value = defaultValue;
      }
      if( null != value ) {
        IDataUtil.put( c, "value", value );
      }
    }

    // Cleanup.
    c.destroy();
  }

  /**
   * Load the service profiler properties.
   *
   * inputs:
   * boolean forced           -- Force properties reload if true.
   *
   * outputs:
   * None.  Reloaded properties will be used for all further operations of this
   * server session.
   *
   */
  public static final void load( IData idata )
  throws ServiceException
  {
    IDataCursor c = idata.getCursor();
    Boolean forced = (Boolean)IDataUtil.get( c, "forced" );
    if( null == forced ) {
      forced = Boolean.FALSE;
    }
    try {
      loadProperties( forced.booleanValue());
    } finally {
      c.destroy();
    }
  }

  /**
   * Save the service profiler properties.
   *
   * inputs-outputs:
   * None. The currently stored properties will be saved into the property file.
   *
   */
  public static final void save( IData idata )
  throws ServiceException
  {

    // No save is executed without the properties being loaded.
    if( mConfigData != null ) {
      try {
        FileOutputStream fp = new FileOutputStream( getConfigFile());
        try {

          // Save properties.
          mConfigData.store( fp, "IS Service Profiler Properties" );
        } finally {

          // Cleanup.
          fp.close();
        }

      } catch( Exception e ) {
        throw new ServiceException( e.getMessage());
      }
    }
  }

  /**
   * Set a named property value.
   *
   * inputs:
   * string name              -- Property name to set the value of.
   * string value             -- Value to store as new property value.
   *
   * outputs:
   * None.  Modified properties are kept in memory until saved.
   *
   */
  public static final void setProperty( IData idata )
  throws ServiceException
  {

    loadProperties( false );
    IDataCursor c = idata.getCursor();

    // Get property name.
    String name = IDataUtil.getString( c, "name" );
    String value = IDataUtil.getString( c, "value" );
    if( name != null && value != null ) {
      mConfigData.setProperty( name, value );
    }

    // Cleanup.
    c.destroy();
  }

  /**
   * Load the properties from the config file if not loaded yet or if forced.
   */
  public static void loadProperties( boolean forced )
  throws ServiceException
  {

    if( mConfigData == null || forced ) {
      try {
        FileInputStream fp = new FileInputStream( getConfigFile());

        // Load properties; readers keep the old ones until all are loaded.
        Properties loaded = new Properties();
        try {
          loaded.load( fp );
        } finally {

          // Cleanup.
          try {
            fp.close();
          } catch( IOException e ) {

            // Safe to ignore exceptions of that type.
          }
        }
        mConfigData = loaded;

      } catch( Exception e ) {
        throw new ServiceException( e.getMessage());
      }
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
  public static String getConfigFileName()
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
      ).append( File.separator ).append( "issprof.cnf" ).toString();
    }
    return mphConfigFileName;
  }

  // Configuration data placeholders.
  private static Properties mConfigData = null;
  private static String mphConfigFileName = null;
}
