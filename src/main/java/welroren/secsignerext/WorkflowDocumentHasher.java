/*
 * Fills a PkceChallenge with a digest of a workflow document, streaming the storage file when the
 * item names one and otherwise digesting the document held in memory. The challenge is returned in
 * every case, including when neither source exists or reading fails.
 */
package welroren.secsignerext;

import java.io.FileInputStream;
import java.io.IOException;

/**
 *
 * {@link WorkflowDocumentHashProvider} implementation
 *
 */
@Service(module = Module.IDSERVER, scope = ScopeType.STATELESS )
public class WorkflowDocumentHasher implements WorkflowDocumentHashProvider
{

  @Override
  public PkceChallenge computeDocumentHash( WorkflowItem workflowItem )
  {
    PkceChallenge pkce = new PkceChallenge();

    String storageFile = workflowItem.getStorageFile();
    if( null != storageFile )
    {
      Log.debug( "Reading the document from the storage file " + storageFile + " to compute its hash for the workflow history." );
      FileInputStream fisDoc = null;
      try
      {
        fisDoc = new FileInputStream( storageFile );
        // The whole file is streamed through StreamDigest into the challenge as its only target.
        StreamDigest.digest( fisDoc, null, new DigestTarget[]{ pkce } );
      }
      catch( IOException ex )
      {
        // A read failure is only logged, so the caller still gets a challenge, possibly without a
        // completed digest.
        Log.exception( ex );
        Log.error( "Could not read the workflow document with ID " + workflowItem + " from " + storageFile + " to compute its hash: " + ex.getMessage() );
      }
      finally
      {
        // Closing in finally releases the file handle whether or not the digest succeeded.
        if( null != fisDoc )
        {
          try
          {
            fisDoc.close();
          }
          catch( IOException ex )
          {
            Log.exception( ex );
            Log.error( "Could not close the FileInputStream after computing the hash over the workflow document with ID " + workflowItem.getId() + " from " + storageFile + ": " + ex.getMessage() );
          }
        }
      }
    }
    else if( workflowItem.getDocument() != null )
    {
      pkce.digest( workflowItem.getDocument() );
    }

    return pkce;
  }

}
