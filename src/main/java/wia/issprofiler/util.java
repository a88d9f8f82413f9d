package wia.issprofiler;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * <b>This class a part of the IS Service Profiler distribution kit.</b> <p>This
 * package provides often used helper functions for the IS Service Profiler.
 */
final public class util {

  /**
   * Static instance data.
   */
  final static util _instance = new util();

  /**
   * Static constructor.
   */
  static util _newInstance() { return new util(); }

  /**
   * Static casting - used for invoking methods on this class.
   */
  static util _cast( Object o ) { return (util)o; }

  /**
   * Delete all files in the specified directory, or create the directory if
   * it does not exist.
   *
   * inputs:
   * string dir               -- Directory to delete all files in.
   *
   * outputs:
   *  --- none ---
   */
  public static final void deleteAllFiles( IData idata )
  throws ServiceException
  {
    IDataCursor c = idata.getCursor();
    try {
      String dir = IDataUtil.getString( c, "dir" );
      if( dir != null ) {
        File f = new File( dir );
        if( f.exists() && f.isDirectory()) {
          File fList[] = f.listFiles();
          if( fList != null ) {
            int i;
            for( i = 0; i < fList.length; i++ ) {
              fList[ i ].delete();
            }
          }
        } else {
          f.mkdirs();
        }
      }
    } catch( Exception e ) {
      throw new ServiceException( e );
    }
    c.destroy();
  }

  /**
   * Get a filtered list of IS packages.
   *
   * inputs:
   * boolean isExclude        -- This flag determines wheter the following
   *                             pattern list should be excluded (true) from
   *                             list or just included (false). Default is
   *                             'true'
   * record patternList[]
   *  string key              -- Key of the following regexp pattern.
   *  string pattern          -- Regexp pattern as a string.
   * --end--
   *
   * outputs:
   * string packageNames[]    -- List of filtered packages.
   *
   */
  public static final void getFilteredPackageNames( IData idata )
  throws ServiceException
  {
    IDataCursor c = idata.getCursor();
    Boolean isExclude = (Boolean)IDataUtil.get( c, "isExclude" );
    IData patternList[] = IDataUtil.getIDataArray( c, "patternList" );
    try {
      if( isExclude == null ) {
        isExclude = new Boolean( true );
      }
      IDataUtil.put(
        c, "packageNames", getPackageList( patternList, isExclude.booleanValue())
      );
    } catch( Exception e ) {
      throw new ServiceException( e );
    } finally {
      c.destroy();
    }
  }

  /**
   * Get the package list according pattern array.
   *
   * @param patternList The pattern list.
   * @param isExclude Exclude the packages.
   **
   * @return String[] The package list.
   */
  private static String[] getPackageList( IData patternList[], boolean isExclude )
  throws RESyntaxException
  {
    int i, j;
    String pkgList[] = ServerAPI.getPackages();
    if( patternList != null && patternList.length > 0 ) {

      // Create pattern list.
      RE reList[] = new RE[ patternList.length ];
      for( i = 0; i < patternList.length; i++ ) {
        IDataCursor odc = patternList[ i ].getCursor();
        reList[ i ] = new RE( IDataUtil.getString( odc, "pattern" ));
        odc.destroy();
      }

      // Check packages 'inside->out'.
      if( isExclude ) {
        int nrSkipped = 0;
        for( i = 0; i < pkgList.length; i++ ) {
          for( j = 0; j < reList.length; j++ ) {
            if( reList[ j ].match( pkgList[ i ])) {
              pkgList[ i ] = null;
              nrSkipped++;
              break;
            }
          }
        }
        if( nrSkipped > 0 ) {
          String newList[] = new String[ pkgList.length - nrSkipped ];
          int k = 0;
          for( i = 0; i < pkgList.length; i++ ) {
            if( pkgList[ i ] != null ) {
              newList[ k++ ] = pkgList[ i ];
            }
          }
          pkgList = newList;
        }

      // Check packages 'outside->in'.
      } else {
        Vector vPkgList = new Vector();
        for( i = 0; i < pkgList.length; i++ ) {
          for( j = 0; j < reList.length; j++ ) {
            if( reList[ j ].match( pkgList[ i ])) {
              vPkgList.add( pkgList[ i ]);
              break;
            }
          }
        }
        pkgList = (String[])vPkgList.toArray( new String[ 0 ]);
      }

    // Empty pattern list.
    } else if( !isExclude ) {

      // Exclusion will include all packages, inclusion requires at least one
      // valid pattern in the pattern list.
      //
      pkgList = new String[ 0 ];
    }

    // Check if package is known after filtering.
    if( pkgList.length > 0 ) {
      Vector vPkgList = new Vector();
      for( i = 0; i < pkgList.length; i++ ) {
        if( PackageManager.getPackage( pkgList[ i ]) != null ) {
          vPkgList.add( pkgList[ i ]);
        }
      }
      pkgList = (String[])vPkgList.toArray( new String[ 0 ]);
    }
    return pkgList;
  }
}
