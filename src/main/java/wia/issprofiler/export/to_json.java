package wia.issprofiler.export;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// -----( IS Java Code Template v1.2

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class to_json

{
	// ---( internal utility methods )---

	final static to_json _instance = new to_json();

	static to_json _newInstance() { return new to_json(); }

	static to_json _cast(Object o) { return (to_json)o; }

	// ---( server methods )---




	public static final void writeToFile (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(writeToFile)>> ---
		// @sigtype java 3.5
		// [i] field:0:optional dir {"tmp","/deploy/addon/ISSProfileLogger/sat-export"}
		// [i] field:0:required targetFileName
		// [i] field:0:required json
		// pipeline
		IDataCursor xPipelineCursor = pipeline.getCursor();
		
		try {        
		    // pull values from input parameter
		    String xTargetFileName = IDataUtil.getString( xPipelineCursor, "targetFileName" );
		    // A missing targetFileName or json ends the service without output and without error,
		    // and no file is created.
		    if ( xTargetFileName != null ){
		        String xJson = IDataUtil.getString( xPipelineCursor, "json" );
		        if ( xJson != null ){
		        		
		            // if target file path was specified (for local file output debugging) make sure that directory exists
		            String xDirectoryPath = IDataUtil.getString( xPipelineCursor, "dir" );
		    
		            FileOutputStream xNewStream = null; 
		            try {        
		                if ( xDirectoryPath != null ) {
		                    File xFilePath = new File( xDirectoryPath );
		                    if ( ! xFilePath.exists()){
		                        xFilePath.mkdirs();
		                    }   
		                }
		            
		                // The name is checked against the directory before opening, and
		                // FileOutputStream truncates an existing file.
		                xNewStream = new FileOutputStream( resolveInsideDirectory( xDirectoryPath, xTargetFileName ));        
		                // Written with the platform default charset.
		                xNewStream.write( xJson.getBytes());
		            }
		            finally { 
		                if ( null != xNewStream ) { 
		                     xNewStream.close(); 
		                }
		            }
		        }
		    }
		    
		} catch ( Exception ex )
        {
            // Only the message of the original exception is carried over.
            throw new ServiceException( ex.getMessage());
        }
        finally {
            xPipelineCursor.destroy();
        }
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
    /**
     * Resolves the target file name against the directory and keeps it inside that directory
     * @param    aDirectoryPath directory to write into, or null for the working directory
     * @param    aFileName name of the file to write
     * @return    File the resolved file
     * @throws    IOException if the file name leads outside the directory
     */
    private static File resolveInsideDirectory( String aDirectoryPath, String aFileName ) throws IOException {
        // A null directory means the working directory, and the canonical target must lie strictly
        // inside the canonical directory.
        File xBase = new File( aDirectoryPath == null ? "" : aDirectoryPath ).getCanonicalFile();
        File xTarget = new File( xBase, aFileName ).getCanonicalFile();
        if ( xTarget.equals( xBase ) || ! xTarget.toPath().startsWith( xBase.toPath())) {
            throw new IOException( "Target file name must stay inside the target directory: " + aFileName );
        }
        return xTarget;
    }
	// --- <<IS-END-SHARED>> ---
}
