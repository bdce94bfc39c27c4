package diplomat.server.db.sql;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Generates the DDL for the parsed database definition
 * and writes it to the file named by the first argument.
 */
public class CreateDDL {
    
    /**
     * Each parsed table becomes one CREATE TABLE statement followed by a blank line. Any failure,
     * including a missing argv[0], is only printed.
     */
    public static void main(String [] argv) {
        try{
		    //Retrieve the parsed SQL definition from the parser:
		    List tables = (new DefinitionParser("diplomat/server/db/audit/sql/sqlDbDefinition.xml")).parse();
		    
	        PrintWriter pw = new PrintWriter(new FileWriter(argv[0]));
	        
		    TableDef tdef = null;
		    Iterator i = tables.iterator();
		    while (i.hasNext()){
		        tdef = (TableDef)i.next();
		        //PRINT TABLE NAME:
		        pw.println("CREATE TABLE "+tdef.getName()+" (");
		        
			    String primaryKey = tdef.getPrimaryKey();
			    ColumnDef fdef; StringBuffer ddl;
			    List columns = tdef.getColumns();
			    Iterator columnIter = columns.iterator();
			    
				/***START PRINTING COLUMN DEFINITIONS FOR THE CURRENT TABLE*****/
			    ddl = new StringBuffer();
			    // Each column line is held in ddl and printed only when another line follows, so
			    // every line but the last gets its trailing comma.
			    while (columnIter.hasNext()){
			        fdef = (ColumnDef)columnIter.next();
			        //PRINT THE LINE OF QUERY CODE FROM THE LAST COLUMN DEFINITION
			        if (ddl.length() > 0){
			            ddl.append(",");
			            pw.println(ddl.toString());//Print the previous one
			        }
					   
			        //COLUMN NAME AND TYPE
					ddl = new StringBuffer("\t"+fdef.getName()+" "+fdef.getType().toString());
					//ADD STRING LENGTH
					if (fdef.getLength() > -1) 
					    ddl.append("("+Integer.toString(fdef.getLength())+")");
					//INDICATE THE PRIMARY KEY:
					if (fdef.getName().equals(primaryKey))
					    ddl.append(" PRIMARY KEY");
					else if (!fdef.isNullAllowed())//ONLY USE NULL-ALLOWED=FALSE WHEN THE COLUMN IS NOT THE PK.
					    ddl.append(" NOT NULL");			        
			    }//END COLUMN LOOP
			    
			    //INDICATE THE FOREIGN KEY:
			    ForeignKeyDef fkey = tdef.getForeignKey();
			    if (fkey != null){
			        // A following constraint line is what gives the last column its comma.
			        if (ddl.length() > 0){
			            ddl.append(",");
			            pw.println(ddl.toString());//Print the previous one
			        }
				    ddl = new StringBuffer("\tCONSTRAINT "+fkey.getConstraintName()+" FOREIGN KEY ("+fkey.getFieldName()+
				        ") REFERENCES "+fkey.getParentTable()+" ("+fkey.getParentField()+") ON DELETE CASCADE");
				}
			    
				//PRINT LAST LINE OF QUERY CODE FOR THIS TABLE:
				if (ddl.length() > 0)
				    pw.println(ddl.toString());//Print the previous one
		        
				//PRINT ENDING OF THE QUERY:
		        pw.println(");");
		        pw.println();
		        //SPECIAL CASE FOR DB VERSION TABLE SO THAT RECORD EXISTS:
		        if (tdef.getName().equals("DB_VERSION")){
		            // This seeds the single DB_VERSION row with DBID 1, which DbVersionDao reads
		            // and updates.
		            pw.println("INSERT INTO DB_VERSION (DBID, VERSION) VALUES (1, \"Trial 6.0\");");
		            pw.println();
		        }
		    
		    }//END TABLE LOOP
		    
		    pw.close();
	    }catch(Throwable ex){ex.printStackTrace();}
    }//END CREATEDDL METHOD
    
}//END CLASS DEFINITION
