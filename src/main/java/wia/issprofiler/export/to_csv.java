package wia.issprofiler.export;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

// -----( IS Java Code Template v1.2

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class to_csv

{
	// ---( internal utility methods )---

	final static to_csv _instance = new to_csv();

	static to_csv _newInstance() { return new to_csv(); }

	static to_csv _cast(Object o) { return (to_csv)o; }

	// ---( server methods )---




	public static final void writeToFile (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(writeToFile)>> ---
		// @sigtype java 3.5
		// [i] field:0:required withHeaders {"false","true"}
		// [i] object:0:required snapshot
		// [o] field:0:optional downloadableContent
		// [i] field:0:optional isDownload
		// [i] field:0:required targetFileName
		// [i] field:0:optional dir {"tmp","deploy/addon/ISSProfileLogger/sat-export"}
		// pipeline
		IDataCursor xPipelineCursor = pipeline.getCursor();
		
		try {		      
			boolean xWithHeaders = IDataUtil.getBoolean( xPipelineCursor, "withHeaders");
		    IData xSnapshot = IDataUtil.getIData( xPipelineCursor, "snapshot");
		
		    // Without a snapshot no stream is opened, so no file is created and
		    // downloadableContent is not set.
		    if ( xSnapshot != null ) {
		        OutputStream xNewStream = null; 
		        try {        
		            // This is null when targetFileName is absent, and then the snapshot is
		            // ignored.
		            xNewStream = getNewOutputStream( pipeline);
		        
		            if ( null != xNewStream ) {
		            
		                IDataCursor xCursor = xSnapshot.getCursor();
		                // Without service-counters the file is still created, truncating any old
		                // content, but not even the header row is written.
		                IData xActivityInfo = IDataUtil.getIData( xCursor, "service-counters");
		                if ( xActivityInfo != null ) {
		                
		                    IDataCursor xActivityCursor = xActivityInfo.getCursor();
		                    
							if ( xWithHeaders ){
								writeColumnHeaders( xNewStream );
							}
		
		                    // get a unique node id generator
		                    to_csv.NodeIdGenerator xNodeIdGenerator = _instance.new NodeIdGenerator();
		                    
		                    // need to loop thru the non-invocation activity info and cache off the values
		                    String[] xValues = new String[ K_REC_COMMON_NAMES.length ];
		                    // The five common values are read once and repeated on every row,
		                    // filling header columns 3 to 7. The root takes id 0 from the
		                    // generator, so top-level invocation rows get Parent Node Id 0 and
		                    // start at Node Id 1.
		                    for ( int i = 0; i < xValues.length; i++ )
		                    {
		                        xValues[ i ] = IDataUtil.getString( xActivityCursor, K_REC_COMMON_NAMES[ i ]);
		                    }
		                    
		                    // start the recursive function of writing out rows by passing in the Root node info
		                    // as it's parent.
		                    writeInvocations( xNodeIdGenerator.getNextId(), null, xNodeIdGenerator, xValues, IDataUtil.getIDataArray( xActivityCursor, K_ELEM_INVOCATION ), xNewStream );
		                    
		                    xActivityCursor.destroy();
		                }
		                xCursor.destroy();
		            }
		        }
		        finally { 
		            if ( null != xNewStream ) { 
		            	// This runs in finally, so after a failed write the partial content is
		            	// still put into the pipeline before the exception is rethrown. toString
		            	// decodes with the platform default charset, matching the getBytes() calls
		            	// that wrote the rows.
		            	if ( xNewStream instanceof ByteArrayOutputStream ){
		                    IDataUtil.put( xPipelineCursor, "downloadableContent", xNewStream.toString());
		            	}
		                 xNewStream.close(); 
		            }
		        }
		    }
		    
		    
		} catch ( Exception ex )
        {
            // Only the message is carried over; the cause of the original exception is not
            // attached.
            throw new ServiceException( ex.getMessage());
        }
        finally {
            xPipelineCursor.destroy();
        }
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	 
    private final static  String    K_EOL                 = System.getProperty( "line.separator");
    
    // service name key
    private final static  String    K_ATTR_SERVICENAME    = "@service";
    /**
     * Besides naming a column, this key is written into each child invocation document by
     * writeInvocationRecord so the detail loop can read it back.
     */
    private final static  String    K_ATTR_CALLING_SERVICENAME    = "@calling-service";
    
    // invocation array key
    private final static  String    K_ELEM_INVOCATION     = "invocation";
    
    // child invocations element key
    private final static  String    K_ELEM_CHILD_INVOCATIONS    = "child-invocations";
    
    // user-names key
    private final static String K_ATTR_USERS_ARRAY      = "user-names";
    
    /**
     * Column order must match the order rows are built in writeInvocationRecord: two ids, then the
     * five K_REC_COMMON_NAMES, then the eleven K_REC_DETAIL_NAMES (2 + 5 + 11 = 18 headers). A new
     * field needs a header at the matching position.
     */
    private final static  String    K_REC_HEADER[]       = {"Node Id",
                                                            "Parent Node Id",
                                                            "Sample Key",    
                                                            "Server Name",    
                                                            "Sample Begin Time",    
                                                            "Sample End Time",    
                                                            "Max Thread Count",    
                                                            "Service Name",    
                                                            "Calling Service Name",    
                                                            "Call Count",    
                                                            "Exception Count",    
                                                            "Elapsed milliseconds",    
                                                            "CPU nanoseconds",    
                                                            "Min Elapsed milliseconds",    
                                                            "Max Elapsed milliseconds",    
                                                            "Min CPU nanoseconds",    
                                                            "Max CPU nanoseconds",
                                                            "Users" };
    /**
     * These values come from the service-counters document, not from each invocation.
     */
    private final static  String    K_REC_COMMON_NAMES[] = {"@sample-key",    
                                                            "@server-name",    
                                                            "@sample-begin-time",    
                                                            "@sample-end-time",    
                                                            "@sample-max-thread-count" };
    
    /**
     * These are read from each invocation document in this order, which must line up with
     * K_REC_HEADER from column 8 on. Names also listed in K_REC_ARRAY_NAMES are read as string
     * arrays.
     */
    private final static  String    K_REC_DETAIL_NAMES[] = {K_ATTR_SERVICENAME,    
    														K_ATTR_CALLING_SERVICENAME,    
                                                            "@call-count",    
                                                            "@exception-count",    
                                                            "@elapsed-ms",    
                                                            "@cpu-ns",    
                                                            "@min-elapsed-ms",    
                                                            "@max-elapsed-ms",    
                                                            "@min-cpu-ns",    
                                                            "@max-cpu-ns",
                                                            K_ATTR_USERS_ARRAY };
    
    /**
     * Must stay sorted, because getDetailValue looks names up with Arrays.binarySearch, whose
     * result is undefined on an unsorted array.
     */
    private final static  String    K_REC_ARRAY_NAMES[] = {K_ATTR_USERS_ARRAY };
    /**
     * Method used to get the requested output stream to write to
     * @param    aPipeline IData object
     * @return    OutputStream
     * @throws    IOException Exception accessing DataUtil from the input parameter in the pipeline 
     */
    private static OutputStream getNewOutputStream( IData aPipeline ) throws IOException {
        // This returns null when targetFileName is absent, and an in-memory stream when isDownload
        // is true, leaving the name unused. Otherwise it returns a file stream. The caller closes
        // the stream.
        IDataCursor xPipelineCursor = aPipeline.getCursor();
        String xTargetFileName = IDataUtil.getString( xPipelineCursor, "targetFileName" );
    
        OutputStream xNewOutputStream = null;
        if ( xTargetFileName != null ){
        	boolean xIsDownload = IDataUtil.getBoolean( xPipelineCursor, "isDownload" );
        	if ( xIsDownload ){
        		xNewOutputStream = new ByteArrayOutputStream();
        	}else{
    	        // if target file path was specified (for local file output debugging) make sure that directory exists
    	        String xDirectoryPath = IDataUtil.getString( xPipelineCursor, "dir" );
    	        // A failing mkdirs is not checked here; the FileOutputStream below then fails with
    	        // FileNotFoundException.
    	        if ( xDirectoryPath != null ) {
    	            File xFilePath = new File( xDirectoryPath );
    	            if ( ! xFilePath.exists()){
    	                xFilePath.mkdirs();
    	            }   
    	        }
    	        // FileOutputStream truncates an existing file of the same name.
    	        xNewOutputStream = new FileOutputStream( resolveInsideDirectory( xDirectoryPath, xTargetFileName ));
        	}
        }
    
        xPipelineCursor.destroy();
        return xNewOutputStream;
    }
    
    /**
     * Resolves the target file name against the directory and keeps it inside that directory
     * @param    aDirectoryPath directory to write into, or null for the working directory
     * @param    aFileName name of the file to write
     * @return    File the resolved file
     * @throws    IOException if the file name leads outside the directory
     */
    private static File resolveInsideDirectory( String aDirectoryPath, String aFileName ) throws IOException {
        // A null directory becomes the process working directory. The canonical forms resolve ".."
        // and symbolic links before the comparison.
        File xBase = new File( aDirectoryPath == null ? "" : aDirectoryPath ).getCanonicalFile();
        File xTarget = new File( xBase, aFileName ).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a base of /x/a does not contain /x/ab.
        // A name such as "." that resolves to the directory itself is refused too. Example: dir
        // tmp with name ../out.csv resolves next to tmp and is refused.
        if ( xTarget.equals( xBase ) || ! xTarget.toPath().startsWith( xBase.toPath())) {
            throw new IOException( "Target file name must stay inside the target directory: " + aFileName );
        }
        return xTarget;
    }
    
    /**
     * Used to get a class instance to build the next row 
     * @return StringOfItems the returned instance
     */
    private static StringOfItems getNewLineFormatter() {
        // getDetailValue reads this separator and these delimiters back, so they decide when an
        // array column gets extra quoting.
        StringOfItems xNewFormatter = new StringOfItems();
        xNewFormatter.setDropLastSeparator( true );
        xNewFormatter.setItemSeparator( "," );
        xNewFormatter.setStartDelimiter( "\"" );
        xNewFormatter.setEndDelimiter( "\"" );
        return xNewFormatter;
    }
    
    /**
     * Used to get a class instance to build a single array value inside a row 
     * @return StringOfItems the returned instance
     */
    private static StringOfItems getNewArrayValueFormatter() {
        // The ";" separator and single quotes keep a multi-value column apart from the "," and
        // double quotes of the row formatter.
        StringOfItems xNewFormatter = new StringOfItems();
        xNewFormatter.setDropLastSeparator( true );
        xNewFormatter.setItemSeparator( ";" );
        xNewFormatter.setStartDelimiter( "'" );
        xNewFormatter.setEndDelimiter( "'" );
        return xNewFormatter;
    }
    
    /**
     * Used to write out the column headers as the first row of data 
     * @param    aNewStream OutputStream of where to write the data
     * @throws    IOException Exception accessing or writing to the stream
     */
    private static void writeColumnHeaders( OutputStream aNewStream ) throws IOException {
        StringOfItems xNewLine = getNewLineFormatter();
        xNewLine.set( K_REC_HEADER );
        // getBytes() uses the platform default charset and K_EOL the platform line separator, so
        // the written bytes depend on the JVM's settings.
        aNewStream.write(( xNewLine.toString() + K_EOL ).getBytes());
    }
    
    
    /**
     * Used to walk thru a Document of invocations and write them out to the stream.
     * Will call the function recursively if any invocation Documents have Child
     * invocation docs of their own.
     * 
     * @param    aParentId  int value of the parent Id for this invocation
     * @param    aCallingService  String value of the parent service that called this set of invocations
     * @param    aNodeIdGenerator NodeIdGenerator instance to use with all invocations
     * @param   aValues  String[] of common values that have already been populated from the calling service
     * @param   aInvocations    IData[] containing the invocation info in each doc of the array
     * @param   aNewStream Output writer to write the result to
     * @throws  IOException on error with Output writer
     */
    private static void writeInvocations( int aParentId, String aCallingService, NodeIdGenerator aNodeIdGenerator, String[] aValues, IData[] aInvocations, OutputStream aNewStream ) throws IOException {
        if ( aInvocations != null ) {
            for ( int i = 0; i < aInvocations.length; i++ ){
                writeInvocationRecord( aParentId, aCallingService, aNodeIdGenerator, aValues, aInvocations[ i ], aNewStream );
            }
        }
    }
    
    
    /**
     * Used to write out a single invocation doc to the stream.
     * Will call itself if the invocation being processed is the parent any invocations
     * that thence wrote their invocation records.
     * 
     * @param    aParentId  int value of the parent Id for this invocation
     * @param    aCallingService  String value of the parent service that called this invocation
     * @param    aNodeIdGenerator NodeIdGenerator instance to use with all invocations
     * @param   aValues  String[] of common values that have already been populated from the calling service
     * @param   aInvocation    IData containing the invocation info in the doc 
     * @param   aNewStream Output writer to write the result to
     * @throws  IOException on error with Output writer
     */
    private static void writeInvocationRecord( int aParentId, String aCallingService, NodeIdGenerator aNodeIdGenerator, String[] aValues, IData aInvocation, OutputStream aNewStream ) throws IOException {
        // Null entries are skipped without taking a node id, so ids stay consecutive.
        if ( aInvocation == null ) {
            return;
        }
    
        // The id is taken before the children are written, so numbering is depth-first preorder
        // and a parent id is always smaller than its children's. Example: root 0, first invocation
        // 1, its two children 2 and 3, next top-level invocation 4.
        int                xNextId = aNodeIdGenerator.getNextId();
        StringOfItems   xNewLine = getNewLineFormatter();
        IDataCursor    xCursor = aInvocation.getCursor();
    
        // Only top-level calls pass null; their calling-service column comes from whatever the
        // document already holds.
        if ( null != aCallingService )
        {
        	// This changes the snapshot document supplied by the caller, so the detail loop below
        	// reads the calling service like any other field.
        	IDataUtil.put( xCursor, K_ATTR_CALLING_SERVICENAME, aCallingService );
        }
        
        // first thing is the current row id
        xNewLine.set( xNextId + "" );
        xNewLine.set( aParentId + "" );
    
        // next is the common values to each row
        xNewLine.set( aValues );
        
        // and the rest come in as they are pulled via names
        for ( int i = 0; i < K_REC_DETAIL_NAMES.length; i++ ){
            xNewLine.set( getDetailValue( xCursor, K_REC_DETAIL_NAMES[ i ], xNewLine ));
        }
        
        // write out the row
        aNewStream.write(( xNewLine.toString() + K_EOL ).getBytes());
        
        // check for any sub records
        IData xChildInvocations = IDataUtil.getIData( xCursor, K_ELEM_CHILD_INVOCATIONS );
        // Children sit under a child-invocations document holding its own invocation array. This
        // row's id and service name become their parent id and calling service.
        if ( xChildInvocations != null ) {
        
            // then write those child invocations out starting with the one parent row as this row
            IDataCursor xChildInvocationsCursor = xChildInvocations.getCursor();
    
            writeInvocations( xNextId, IDataUtil.getString( xCursor, K_ATTR_SERVICENAME ), aNodeIdGenerator, aValues, IDataUtil.getIDataArray( xChildInvocationsCursor, K_ELEM_INVOCATION ), aNewStream );
            
            xChildInvocationsCursor.destroy();
        }
        
        xCursor.destroy();
    }
    
    /**
     * Used to process and get the value of the invocation detail requested
     * @param    aCursor Cursor to current invocation doc
     * @param    aFieldName Key name of the value to get
     * @param   aNewLine    StringOfItems to use to build the column entry
     * @return  String the processed value
     */
    private static String getDetailValue( IDataCursor aCursor, String aFieldName, StringOfItems aNewLine ) {
    
        // Non-array fields are returned as plain strings; only names in K_REC_ARRAY_NAMES get the
        // list formatting below.
        if ( Arrays.binarySearch( K_REC_ARRAY_NAMES, aFieldName ) < 0 ){
            return IDataUtil.getString( aCursor, aFieldName );
        }
        
        // value is an array so deal with it separately
        String xArrayValues[] = IDataUtil.getStringArray( aCursor, aFieldName );
        // A missing or empty array gives an empty column.
        if ( xArrayValues != null && xArrayValues.length > 0 ) {
        
            boolean xUseColumnDel = false;
            StringOfItems xColumnValues = getNewArrayValueFormatter();
            for ( int i = 0; i < xArrayValues.length; i++ ) {
                // Once any value contains the row separator, the whole joined list is wrapped in
                // the row delimiters.
                if ( xUseColumnDel == false ) xUseColumnDel = ( xArrayValues[ i ].indexOf( aNewLine.getItemSeparator()) > -1 );
                // A value containing the list separator ";" is wrapped in single quotes on its
                // own.
                if ( xArrayValues[ i ].indexOf( xColumnValues.getItemSeparator()) > -1 ) {
                    xColumnValues.set( xColumnValues.getStartDelimiter() + xArrayValues[ i ] + xColumnValues.getEndDelimiter());
                } else {
                    xColumnValues.set( xArrayValues[ i ]);
                }
            }
            if ( xUseColumnDel ) {
                return ( aNewLine.getStartDelimiter() + xColumnValues + aNewLine.getEndDelimiter());
            } else {
                return xColumnValues.toString();
            }
        } else {
            return "";
        }
    }
    /**
     * Used to generate sequential node Ids for this export
     */
    public class NodeIdGenerator {
        /**
         * This is an inner, non-static class, so it is created through _instance. One generator
         * serves one export and its counter is not shared between calls.
         */
        private int xId = 0;
    
        public int getNextId() {
            // Post-increment, so the first call returns 0.
            return xId++;
        }
    }
	// --- <<IS-END-SHARED>> ---
}
