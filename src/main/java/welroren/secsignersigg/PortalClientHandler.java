/*
 * Serves one client connection that sends framed requests from a desktop application, an API
 * client or a start tool, turning each frame into a typed request and answering it. createMessage
 * maps the numeric type to a request class and lets that class parse its own body. processMessage
 * then renames the session after the sender, checks the client version and maintenance mode, opens
 * one non-autocommit connection from the "portaldb" pool and dispatches on the same type number to
 * a private handler. Each handler calls the shared portal service and sends either the service's
 * response or an error result; on failure it rethrows, so processMessage rolls back and raises a
 * ProcessingException, and otherwise processMessage commits. The returned boolean tells whether
 * the exchange is finished, which is false for intermediate steps of chunked uploads, downloads
 * and multipart messages, while the two start tool types read or pool shares and mail every
 * approved starter.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;

import welroren.http.TCPHostPort;
import welroren.secsignerext.*;

/**
 * This is the client handler for incoming Portal client sessions.
 */
public class PortalClientHandler extends ClientSession
{
  /**
   * The version that was sent with the current client message.
   */
  private int version;

  /**
   * Service that performs the folder, document, message, draft, address book and session
   * operations for the handlers. Most handlers pass it the request's session cookie first and the
   * shared database connection last, then send back the response object it returns unchanged. The
   * field is set once in the constructor and shared by every request on this connection.
   */
  private PortalService portalService;

  /**
   * Identifier of the portal this connection serves, fixed at construction. It selects the desktop
   * base URL and the mobile host and port in the two authentication session handlers. It is also
   * forwarded to the service when a shared link or a folder access is created, which ties those
   * records to this portal.
   */
  private Long portalId;
  
  /**
   * Construct a new client
   * @param portalService_p the portal service that processes the requests.
   * @param socket the connection to the client
   * @param portalId the ID of the portal
   */
  public PortalClientHandler( PortalService portalService_p, Socket socket, Long portalId )
  {
    // The base session receives the socket, from which it reads frames and writes responses;
    // processMessage later uses the inherited socket field to get the client address for the
    // maintenance check.
    super( socket, null );
    portalService = portalService_p;
    // Initial session name only; processMessage replaces it on each request with a prefix for the
    // kind of sender, followed by the text after the first '-' of the name it finds.
    name = "portal client";
    this.portalId = portalId;
  }

  /**
   * Create a new Portal message of the given type and read the contents from the given input.
   * @param type the message type
   * @param version the message version
   * @param reader the message reader that reads the contents from the client's stream
   * @return the new message that has been read from the client
   * @throws ParseException if the message is malformed
   */
  @Override
  public PortalMessage createMessage( final int type, final int version, MessageReader reader ) throws ParseException
  {
    // Only message versions 0 and 1 (the frame's version) are accepted at this stage. The client
    // version at the start of a desktop or API request's body is another field: processMessage
    // requires at least 65536 of it.
    if( version > 1 )
    {
      // A version above 1, e.g. 2, stops parsing before any request object exists, so the body
      // bytes are not read. The caller gets a ParseException with error offset 0, as it does for
      // an unknown type in the switch below.
      throw new ParseException( "Unsupported message version " + version, 0 );
    }

    // Each case only constructs the request class for its type, and read fills the fields
    // afterwards. A new type therefore needs a case both here and in the dispatch switch of
    // processMessage, or it is refused here with a ParseException.
    PortalMessage switchMsg;
    switch( type )
    {
      // Types 1000 and 1002 come from the start tool rather than from a desktop or API client.
      // processMessage recognises them by class, skips the client version check for them and hands
      // them to the share handlers.
      case 1000:
        switchMsg = new EncryptedShareRequest( type, version );
        break;

      case 1002:
        switchMsg = new DecryptedShareRequest( type, version );
        break;

      case 2043:
        switchMsg = new ValidateSecSignIdRequest( type, version );
        break;
      case 2041:
        switchMsg = new SendEmailRequest( type, version );
        break;
      case 2039:
        switchMsg = new DeleteFolderAccessRequest( type, version );
        break;
      case 2037:
        switchMsg = new CreateUpdateFolderAccessRequest( type, version );
        break;
      case 2035:
        switchMsg = new AcceptFolderInvitationRequest( type, version );
        break;
      case 2033:
        switchMsg = new UpdateSharedLinkRequest( type, version );
        break;
      case 2031:
        switchMsg = new DeleteSharedLinkRequest( type, version );
        break;
      case 2029:
        switchMsg = new CreateSharedLinkRequest( type, version );
        break;
      case 2027:
        switchMsg = new MoveItemRequest( type, version );
        break;
      case 2025:
        switchMsg = new GetDeletedItemsRequest( type, version );
        break;
      case 2023:
        switchMsg = new SetDeletedFlagRequest( type, version );
        break;
      case 2021:
        switchMsg = new RenameDocRequest( type, version );
        break;
      case 2019:
        switchMsg = new MoveFolderRequest( type, version );
        break;
      case 2017:
        switchMsg = new RenameFolderRequest( type, version );
        break;
      case 2015:
        switchMsg = new DeleteItemRequest( type, version );
        break;
      case 2013:
        switchMsg = new CreateFolderRequest( type, version );
        break;
      case 2011:
        switchMsg = new GetFolderContentRequest( type, version );
        break;
      case 2009:
        switchMsg = new GetFoldersRequest( type, version );
        break;
      case 2006:
        switchMsg = new CancelAuthSessionRequest( type, version );
        break;
      case 2002:
        switchMsg = new GetAuthSessionStateRequest( type, version );
        break;
      case 2000:
        switchMsg = new AuthSessionRequest( type, version );
        break;
      case 2047:
        switchMsg = new GetAcceptedFoldersRequest( type, version );
        break;
      case 2045:
        switchMsg = new GetMessageRequest( type, version );
        break;

      case 2049:
        switchMsg = new InitiateUploadRequest( type, version );
        break;

      case 2051:
        switchMsg = new UploadDocPartRequest( type, version );
        break;

      case 2053:
        switchMsg = new CompleteUploadRequest( type, version );
        break;

      case 2058:
        switchMsg = new InitiateDownloadRequest( type, version );
        break;

      case 2060:
        switchMsg = new DownloadPartRequest( type, version );
        break;

      case 2055:
        switchMsg = new UploadSmallDocRequest( type, version );
        break;
      
      case 2101:
        switchMsg = new DownloadSmallDocRequest( type, version );
        break;
  
      case 2062:
        switchMsg = new SendMsgRequest( type, version );
        break;

      case 2065:
        switchMsg = new GetDraftListRequest( type, version );
        break;

      case 2067:
        switchMsg = new GetDraftRequest( type, version );
        break;

      case 2069:
        switchMsg = new StoreDraftRequest( type, version );
        break;

      case 2071:
        switchMsg = new DeleteDraftRequest( type, version );
        break;

      case 2056:
        switchMsg = new CancelUploadDownloadRequest( type, version );
        break;

      case 2073:
        switchMsg = new GetRecursiveDocListRequest( type, version );
        break;

      case 2075:
        switchMsg = new CreateFolderHierarchyRequest( type, version );
        break;

      case 2077:
        switchMsg = new GetQuotaRequest( type, version );
        break;

      case 2079:
        switchMsg = new GetAddressBookRequest( type, version );
        break;

      case 2081:
        switchMsg = new CreateUpdateAddressBookEntryRequest( type, version );
        break;
        
      case 2083:
        switchMsg = new DeleteAddressBookEntryRequest( type, version );
        break;
        
      case 2085:
        switchMsg = new FindSecSignIdRequest( type, version );
        break;

      case 2087:
        switchMsg = new CreateUpdateNoteRequest( type, version );
        break;

      case 2089:
        switchMsg = new UpdateSecSignIdDetailsRequest( type, version );
        break;

      case 2091:
        switchMsg = new SendConfirmEmailRequest( type, version );
        break;

      case 2093:
        switchMsg = new LogoutRequest( type, version );
        break;

      case 2095:
        switchMsg = new GetDonoredFoldersRequest( type, version );
        break;

      case 2097:
        switchMsg = new ChangeFolderSortingRequest( type, version );
        break;

      case 2099:
        switchMsg = new CheckSessionRequest( type, version );
        break;

      case 2103:
        switchMsg = new GetDocumentVersionsRequest( type, version );
        break;

      case 2105:
        switchMsg = new GetUserHistoryRequest( type, version );
        break;

      case 2107:
        switchMsg = new SearchRequest( type, version );
        break;

      case 2109:
        switchMsg = new GetEncryptionCertificatesRequest( type, version );
        break;

      case 2111:
        switchMsg = new SetEncryptionCertificateRequest( type, version );
        break;

      // Type 3000 opens an authentication session for an API call. It is answered by
      // handleApiAuthSessionRequest, which, unlike the handler for type 2000, also returns the
      // mobile host and port and the request ID.
      case 3000:
        switchMsg = new AuthSessionApiRequest( type, version );
        break;

      // This switch lists the same set of type numbers as the dispatch switch in processMessage,
      // so every type accepted here has a handler there.
      default:
        throw new ParseException( "Unknown Portal Desktop/Api message type id " + type,
            0 );
    }

    // The request parses its own body from the reader only after its type is known; any
    // ParseException from read propagates to the caller before processMessage runs, so no partly
    // read request is dispatched.
    switchMsg.read( reader );
    return switchMsg;
  }

  /**
   * Process the message from the client.
   * @param msg_p the Desktop message to process
   * @return <code>true</code> if the message has been processed and the client requires no further
   * processing from the application server
   * @throws ProcessingException if the message could not be processed or if the result could not
   * be set back to the client
   */
  @Override
  public boolean processMessage( final PortalMessage msg_p ) throws ProcessingException
  {
    // isApi only changes log texts and the session name prefix. It is taken from the client
    // version for desktop and API requests and is false for start tool requests; the third branch
    // returns before it is needed.
    final boolean isApi;
    // The msg_p should always be a PortalApiDesktopRequest message unless it is a Request from the
    // "Portal start application".
    if( msg_p instanceof PortalApiDesktopRequest )
    {
      // This is the client version from the request body, not the frame version checked in
      // createMessage. It is stored in the field before the minimum check below, so even a
      // rejected request leaves its value there.
      version = ( (PortalApiDesktopRequest) msg_p ).getVersion();
      final String sessionName = getName();
      // Keeps the text after the first '-' of the current name, e.g. 'PortalDesktopReq-42' gives
      // '42', so renaming on every request keeps the same number. If the name has no '-', indexOf
      // gives -1 and the whole name becomes the suffix.
      final String sessionNumber = sessionName.substring( sessionName.indexOf( '-' ) + 1 );
      // The lowest bit of the version marks requests of the Portal Api.
      isApi = ( version & 1 ) == 1;

      // Example: version 65537 is odd and marks an API request, while 65536 is even and marks a
      // desktop request; both also pass the minimum check below.
      if( isApi )
      {
        // This is a request sent by the Portal Api.
        setName( "PortalApiReq-" + sessionNumber );
      }
      else
      {
        // This is a request sent by the PortalDesktop App.
        setName( "PortalDesktopReq-" + sessionNumber );
      }

      // The rename above happens first, so a rejected request is already logged under its new
      // name. A version below 65536, e.g. 1, gets result code 200 and true is returned, ending the
      // exchange before logging, the maintenance check or any database work.
      if( version < 65536 )
      {
        Log.error( "Unsupported PortalDesktopMsg version " + version + "!" );
        sendResultCode( 200 );
        return true;
      }
    }
    else if( msg_p instanceof EncryptedShareRequest
        || msg_p instanceof DecryptedShareRequest )
    {
      // This is a request that was sent by the secsignid portal "start system".
      // no need to check the version
      isApi = false;
      // Start tool requests carry no client version, so only the name changes, to the
      // 'PortalStartd-' prefix with the same suffix rule as above; the version field keeps
      // whatever value it held before.
      final String sessionName = getName();
      final String sessionNumber = sessionName.substring( sessionName.indexOf( '-' ) + 1 );
      setName( "PortalStartd-" + sessionNumber );

    }
    else
    {
      // Any other message class is refused with result code 101 and true is returned before
      // logging, the maintenance check or any database work. The version is reset to 0 because no
      // client version was read.
      version = 0;
      Log.error( "Message is not a subclass of 'PortalDesktopMsg' or from the Starter App but '"
          + msg_p.getClass() + "'!" );
      sendResultCode( 101 );
      return true;
    }

    // Download parts, upload parts and starter messages are not logged.
    if( msg_p.getMessageType() != 2060
        && msg_p.getMessageType() != 2051
        && msg_p.getMessageType() != 1000
        && msg_p.getMessageType() != 1002 )
    {
      // Log Portal Desktop/Api messages.
      // Get the SecSign ID from the portal message.
      String messageName = "MobileDeviceMessage";
      String secSignId = null;
      if( msg_p instanceof PortalApiDesktopRequest )
      {
        try
        {
          messageName = ( (PortalApiDesktopRequest) msg_p ).getMessageName();
          // The user ID is resolved from the session cookie for this log line only. A
          // BadRequestException from either call is swallowed, so a failed lookup never stops the
          // request; the handler later passes the cookie to the service on its own.
          secSignId = portalService.getSecSignId( ( (PortalApiDesktopRequest) msg_p ).getSessionCookie() );
        }
        catch( BadRequestException e1 )
        {
        }
      }

      Log.info( "Received Portal " + ( isApi ? "Api" : "Desktop" ) + " message '" + messageName
          + "' of type '" + msg_p.getMessageType() + "' for SecSign ID '" + secSignId + "'." );
    }

    // The maintenance check runs before a pooled connection is taken, so refused clients hold no
    // database connection. They get result code 28, and true is returned to end the exchange.
    final InetAddress clientAddress = socket.getInetAddress();
    if( !getServer().acceptsRequestsFrom( clientAddress ) )
    {
      Log.error( "Portal " + ( isApi ? "Api" : "Desktop" ) + " of class '" + msg_p.getClass()
          + "' from client " + clientAddress
          + " will not be processed during maintenance mode!" );
      sendResultCode( 28 );
      return true;
    }
    Connection connection = null;
    // The timer starts before the connection is taken, so the duration logged after the commit
    // includes waiting for the pool, the handler's work and the commit itself.
    long timeBefore = System.currentTimeMillis();
    try
    {
      // Open a database connection to process the client request.
      connection = getServer().getConnectionPool( "portaldb" ).getConnection();
      // Auto-commit is off so that all writes of one request form one transaction. The commit
      // after the switch keeps them, and any exception from a handler leads to the rollback in the
      // catch block below instead.
      connection.setAutoCommit( false );
      // This is the value processMessage returns. It stays true unless a handler reports that the
      // exchange goes on, which the upload, download, multipart message and share request cases
      // can do.
      boolean compliantMessage = true;

      switch( msg_p.getMessageType() )
      {
        case 1000:
          Log.info( "Processing mobile device get encrypted share message" );
          // True only when no approved starter matches the fingerprint; when the share is found
          // and sent, the handler returns false.
          compliantMessage = handleGetEncryptedShare( (EncryptedShareRequest) msg_p );
          break;
        case 1002:
          Log.info( "Processing mobile device pool decrypted token message" );
          // handlePoolDecryptedShare always returns true and works on a connection it opens
          // itself, so the connection taken above is not used by this case and is committed as it
          // is.
          compliantMessage = handlePoolDecryptedShare( (DecryptedShareRequest) msg_p );
          break;
        case 2000:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " request authentication session message." );
          // The desktop authentication session handler is not given the connection, unlike the API
          // variant for type 3000, which passes it on to the service.
          handleAuthSessionRequest( (AuthSessionRequest) msg_p );
          break;
        case 2002:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " get authentication session state message." );
          // From here on, the handlers receive the shared connection so that the service's
          // database work joins this request's transaction. Types 1000, 1002, 2000, 2006 and 2049
          // are handled without it.
          handleGetAuthSessionState( (GetAuthSessionStateRequest) msg_p, connection );
          break;
        case 2006:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " cancel authentication session message." );
          handleCancelAuthSession( (CancelAuthSessionRequest) msg_p );
          break;
        case 2009:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " get folders message." );
          handleGetFolders( (GetFoldersRequest) msg_p, connection );
          break;
        case 2011:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " get folder content message." );
          handleGetFolderContent( (GetFolderContentRequest) msg_p, connection );
          break;
        case 2013:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " create folder message." );
          handleCreateFolder( (CreateFolderRequest) msg_p, connection );
          break;
        case 2015:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " delete item message." );
          handleDeleteItem( (DeleteItemRequest) msg_p, connection );
          break;  
        case 2017:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " rename folder message." );
          handleRenameFolder( (RenameFolderRequest) msg_p, connection );
          break;
        case 2019:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " move folder message." );
          handleMoveFolder( (MoveFolderRequest) msg_p, connection );
          break;
        case 2021:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " rename doc message." );
          handleRenameDoc( (RenameDocRequest) msg_p, connection );
          break;
        case 2023:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " set deleted flag message." );
          handleSetDeletedFlag( (SetDeletedFlagRequest) msg_p, connection );
          break;
        case 2025:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " get deleted items message." );
          handleGetDeletedItems( (GetDeletedItemsRequest) msg_p, connection );
          break;
        case 2027:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " move item message." );
          handleMoveItems( (MoveItemRequest) msg_p, connection );
          break;
        case 2029:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " create shared access link message." );
          handleCreateSharedLink( (CreateSharedLinkRequest) msg_p, connection );
          break;
        case 2031:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " delete shared access link message." );
          handleDeleteSharedLink( (DeleteSharedLinkRequest) msg_p, connection );
          break;
        case 2033:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " update shared access link message." );
          handleUpdateSharedLink( (UpdateSharedLinkRequest) msg_p, connection );
          break;
        case 2035:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " accept folder access invitation message." );
          handleAcceptFolderInvitation( (AcceptFolderInvitationRequest) msg_p, connection );
          break;
        case 2037:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " create update folder access message." );
          handleCreateUpdateFolderAccess( (CreateUpdateFolderAccessRequest) msg_p, connection );
          break;
        case 2039:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " delete folder access message." );
          handleDeleteFolderAccess( (DeleteFolderAccessRequest) msg_p, connection );
          break;
        case 2041:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " send email message." );
          handleSendEmail( (SendEmailRequest) msg_p, connection );
          break;
        case 2043:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " validate secsign id message." );
          handleValidateSecSignId( (ValidateSecSignIdRequest) msg_p, connection );
          break;
        case 2045:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " get message message." );
          handleGetMessage( (GetMessageRequest) msg_p, connection );
          break;
        case 2047:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " get accepted folders message." );
          handleGetAcceptedFolders( (GetAcceptedFoldersRequest) msg_p, connection );
          break;

        // Uploading and Downloading Files
        case 2049:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " initiate upload message." );
          // Initiating an upload never ends the exchange: false is returned, so the session goes
          // on to the parts (2051) and the completion (2053) that follow. The service call for
          // this step gets no database connection.
          handleInitiateUpload( (InitiateUploadRequest) msg_p );
          compliantMessage = false;
          break;
        case 2051:
          // Upload parts are not logged at info level and each one also returns false; for an
          // upload, only handleCompleteUpload can return true.
          handleUploadDocPart( (UploadDocPartRequest) msg_p, connection );
          compliantMessage=false;
          break;
        case 2053:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " complete upload message." );
          // False while the service answers with an UploadPendingResponse, true for any other
          // response.
          compliantMessage = handleCompleteUpload( (CompleteUploadRequest) msg_p,connection );
          break;
        case 2055:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " upload small doc message." );
          handleUploadSmallDoc( (UploadSmallDocRequest) msg_p, connection );
          break;
          
        case 2056:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " cancel upload/download message." );
          handleCancelUploadDownload( (CancelUploadDownloadRequest) msg_p, connection );
          break;
        case 2058:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " initiate download message." );
          // Initiating a download also returns false; the exchange ends with the download part
          // whose number equals the object's last part number.
          handleInitiateDownload( (InitiateDownloadRequest) msg_p, connection );
          compliantMessage = false;
          break;
        case 2060:
          // True only when the requested part is the last part, see handleDownloadPart; earlier
          // parts keep the exchange open.
          compliantMessage = handleDownloadPart( (DownloadPartRequest) msg_p, connection );
          break;
        case 2101:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " download small document message." );
          handleDownloadSmallDoc( (DownloadSmallDocRequest) msg_p, connection );
          break;
        
        case 2062:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " send msg message." );
          // True only for a single-part message, i.e. part count 0; a multipart send leaves the
          // exchange open.
          compliantMessage = handleSendMsg( (SendMsgRequest) msg_p, connection  );
          break;
        case 2065:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " get draft list message." );
          handleGetDraftList( (GetDraftListRequest) msg_p, connection );
          break;
        case 2067:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " get draft message." );
          handleGetDraft( (GetDraftRequest) msg_p, connection );
          break;
        case 2069:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " store update draft message." );
          handleStoreDraft( (StoreDraftRequest) msg_p, connection );
          break;
        case 2071:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " delete draft message." );
          handleDeleteDraft( (DeleteDraftRequest) msg_p, connection );
          break;
        case 2073:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " get recursive doc list message." );
          handleGetRecursiveDocList( (GetRecursiveDocListRequest) msg_p, connection );
          break;
        case 2075:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " create folder hierarchy message." );
          handleCreateFolderHierarchy( (CreateFolderHierarchyRequest) msg_p, connection );
          break;
        case 2077:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " get quota message." );
          handleGetQuota( (GetQuotaRequest) msg_p, connection );
          break;
        case 2079:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" ) + " get address book message." );
          handleGetAddressBook( (GetAddressBookRequest) msg_p, connection );
          break;
        case 2081:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " create update address book entry message." );
          handleCreateUpdateAddressBookEntry( (CreateUpdateAddressBookEntryRequest) msg_p, connection );
          break;
        case 2083:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " delete address book entry message." );
          handleDeleteAddressBookEntry( (DeleteAddressBookEntryRequest) msg_p, connection );
          break;
        case 2085:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " find secsignid like match message." );
          handleFindSecSignIds( (FindSecSignIdRequest) msg_p, connection );
          break;
          
        case 2087:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " create update delete note message." );
          handleCreateUpdateNote( (CreateUpdateNoteRequest) msg_p, connection );
          break;
        case 2089:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " update SecSignID Details message." );
          handleUpdateSecSignIdDetails( (UpdateSecSignIdDetailsRequest) msg_p, connection );
          break;
        case 2091:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " send confirm email message." );
          handleSendConfirmEmail( (SendConfirmEmailRequest) msg_p, connection );
          break;
        case 2093:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " logout message." );
          handleLogout( (LogoutRequest) msg_p, connection );
          break;
        case 2095:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " get donored folders message." );
          handleGetDonoredFolders( (GetDonoredFoldersRequest) msg_p, connection );
          break;
          
        case 2097:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " change folder sorting." );
          handleChangeFolderSorting( (ChangeFolderSortingRequest) msg_p, connection );
          break;
          
        case 2099:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " check session." );
          handleCheckSession( (CheckSessionRequest) msg_p, connection );
          break;

        case 2103:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " get document versions." );
          handleGetDocumentVersions( (GetDocumentVersionsRequest) msg_p, connection );
          break;

        case 2105:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " get user history." );
          handleGetUserHistory( (GetUserHistoryRequest) msg_p, connection );
          break;

        case 2107:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " search." );
          handleSearch( (SearchRequest) msg_p, connection );
          break;

        case 2109:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " get encryption certificates." );
          handleGetEncryptionCertificates( (GetEncryptionCertificatesRequest) msg_p, connection );
          break;

        case 2111:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " set encrytion certificate." );
          handleSetEncryptionCertificate( (SetEncryptionCertificateRequest) msg_p, connection );
          break;

        case 3000:
          Log.info( "Processing Portal " + ( isApi ? "Api" : "Desktop" )
              + " request authentication session message." );
          handleApiAuthSessionRequest( (AuthSessionApiRequest) msg_p, connection );
          break;

        // Result code 101 is sent without an exception, so the unchanged transaction is still
        // committed and true is returned. createMessage builds no type that lacks a case here, so
        // only a message of a type outside both switches reaches this branch.
        default:
          Log.error( "Unknown Portal " + ( isApi ? "Api" : "Desktop" ) + " message type ID: "
              + msg_p.getMessageType() );
          sendResultCode( 101 );
          break;
      }
      // The handler's response reaches the client only after this commit (or the rollback below):
      // ClientSession sends it once processMessage is done.
      connection.commit();
      long timeAfter = System.currentTimeMillis();

      // Part transfers are left out of the timing log, just as upload and download parts are left
      // out of the receipt log above.
      if(msg_p.getMessageType()!=2060&&msg_p.getMessageType()!=2051)
        Log.debug( "Portal " + ( isApi ? "Api" : "Desktop" ) + " request in "
            + ( timeAfter - timeBefore ) + " milliseconds processed." );

      return compliantMessage;
    }
    catch( Exception exc )
    {
      // Every exception is logged, rolled back through the server's transaction helper and
      // rethrown as ProcessingException with the original as cause. This includes those a handler
      // throws after it has sent an error result. A failed rollback is only logged and does not
      // replace the original error.
      Log.error( "Rollback the SecSign ID Portal database during a Portal "
          + ( isApi ? "Api" : "Desktop" ) + " request due to: " + exc.getMessage() );
      try
      {
        getServer().getTransactionHelper().rollback( connection, exc );
      }
      catch( SQLException exc2 )
      {
        Log.error( exc2, "Rollback the SecSign ID Portal database during a Portal "
            + ( isApi ? "Api" : "Desktop" ) + " request failed" );
      }
      throw new ProcessingException( "Portal " + ( isApi ? "Api" : "Desktop" )
          + " request failed: " + exc.getMessage(), exc );
    }
    finally
    {
      // Close the connection to the database.
      release();
      // The connection goes back to the same named pool in every outcome, after release() is
      // called; it is still null here if taking it from the pool failed.
      getServer().getConnectionPool( "portaldb" ).releaseConnection( connection );
    }
  }

  @Override
  public void onIdle()
  {
    // The session does not have to do anything on idle
  }

  /**
   * Start the authentication of a Portal user with the SecSign ID from the request and send the
   * expiration time, the authentication session ID and the status of the new authentication
   * session back to the client.
   * 
   * @param authSessionRequest the authentication session request
   * @throws AccountNotFoundException if the web portal application is not able to start an
   *                                  authentication session request with the SecSign ID.
   */
  private final void handleAuthSessionRequest( final AuthSessionRequest authSessionRequest )
      throws AccountNotFoundException
  {
    // The desktop base URL is looked up for this portal. When it is null the method throws status
    // 14 before the try, so no error result is sent from here and processMessage turns the
    // exception into a rollback and a ProcessingException.
    final String portalDesktopUrl = UrlHelper.getPortalDesktopBaseUrl( portalId );
    if( null == portalDesktopUrl )
    {
      throw new AccountNotFoundException(
          "SecSign ID Portal Desktop base URL not set in the properties file.",
          14 );
    }

    // The response starts with status 0 and is filled only from a successful session result; on
    // any failure it is discarded and an error result is sent instead.
    final AuthSessionResponse response = new AuthSessionResponse( 0 );
    int status;
    try
    {
      // The service gets the user's ID, this portal, fixed texts naming the desktop client, the
      // client and portal information from the base session and the base URL. It returns a result
      // that carries either an error message or the details of the new session.
      final AuthSessionResult authSessionResult = portalService.createAuthSession( authSessionRequest.getSecSignId(), portalId,
          "Portal Desktop client",
          getClientInfo(),
          "Portal Desktop",
          portalDesktopUrl,
          getPortalInfo() );

      // A result with an error becomes an AccountNotFoundException with status 22 inside the try,
      // so it passes through the catch below and the client receives the error text with that
      // status.
      if( authSessionResult.hasError() )
      {
        final String errorMessage = authSessionResult.getErrorMessage();
        Log.error( errorMessage );
        throw new AccountNotFoundException( errorMessage,
            22 );
      }

      // Get a description of the new authentication session from the 'AuthSessionResult' object.
      AuthSessionInfo authSessionInfo = authSessionResult.getAuthSessionInfo();
      Log.info( "Portal Desktop got authentication session '" + authSessionInfo.getSessionId()
          + " which will expire at " + authSessionInfo.getExpirationTime() + "." );
      response.setExpirationTime( authSessionInfo.getExpirationTime() );
      response.setSessionId( authSessionInfo.getSessionId() );
      // The session status is copied into the response unchanged, together with the expiration
      // time and session ID logged above.
      status = authSessionInfo.getStatus();
      response.setStatus( status );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      // Both the status-22 case above and any AccountNotFoundException from createAuthSession end
      // here. The client gets an error result with the exception's status and message, and the
      // rethrow makes processMessage roll back.
      status = accountNotFound.getStatus();
      Log.error( "Could not create an authentication session for the Portal Desktop of the SecSign ID '"//
          + authSessionRequest.getSecSignId()
          + "': " + accountNotFound.getMessage() + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    sendResponse( response );
  }

  /**
   * Start an authentication session for a Portal API call and send the session details together
   * with the mobile host and port back to the client.
   * @param authSessionRequest the authentication session request of the Portal API
   * @param connection_p the database connection
   * @throws AccountNotFoundException if the authentication session could not be started.
   */
  private final void handleApiAuthSessionRequest(
      final AuthSessionApiRequest authSessionRequest, final Connection connection_p )
      throws AccountNotFoundException
  {
    // Get the configured host configuration.
    final PortalHostConfig hostConfiguration = getServer().getHostConfig();

    // Get the Portal base URL from the properties config file.
    final String portalDesktopUrl = UrlHelper.getPortalDesktopBaseUrl( portalId );
    // As in handleAuthSessionRequest, a missing base URL throws status 14 before the try, without
    // an error result being sent from this method.
    if( null == portalDesktopUrl )
    {
      throw new AccountNotFoundException(
          "SecSign ID Portal Desktop base URL not set in the properties file.",
          14 );
    }
    TCPHostPort portalSecSignHostPort;
    try
    {
      // The mobile host and port are resolved before the session is created, so a malformed
      // configuration fails the request with status 14 and the MalformedURLException as cause, and
      // no authentication session is started.
      portalSecSignHostPort = hostConfiguration.getMobileHostPort( portalId );
    }
    catch( MalformedURLException exc )
    {
      throw new AccountNotFoundException(
          "Could not create an authentication session for the Portal API call because the mobile host and port is not set: "//
              + exc.getMessage(),
          14, exc );
    }

    // Create the response.
    final AuthSessionApiResponse response = new AuthSessionApiResponse( 0 );
    int status;
    try
    {
      // Start the authentication session.
      final String message = "Portal Api - " + authSessionRequest.getCallDescription(); // The optional Api Call Description.
      // The caller's optional description is prefixed with 'Portal Api - ' and the same text is
      // passed twice, e.g. 'Export' becomes 'Portal Api - Export'. Unlike the desktop case, this
      // call also receives the ID label and the shared connection, so its database work joins the
      // request transaction.
      final AuthSessionResult authSessionResult = portalService.createApiAuthSession( authSessionRequest.getSecSignId(), portalId,
          authSessionRequest.getSecSignIdLabel(),
          message,
          getClientInfo(),
          message,
          portalDesktopUrl,
          getPortalInfo(),
          connection_p );

      if( authSessionResult.hasError() )
      {
        final String errorMessage = authSessionResult.getErrorMessage();
        Log.error( errorMessage );
        throw new AccountNotFoundException( errorMessage,
            22 );
      }

      AuthSessionInfo authSessionInfo = authSessionResult.getAuthSessionInfo();
      Log.info( "Portal Api Call got authentication session '" + authSessionInfo.getSessionId()
          + " which will expire at " + authSessionInfo.getExpirationTime() + "." );
      response.setExpirationTime( authSessionInfo.getExpirationTime() );
      response.setSessionId( authSessionInfo.getSessionId() );
      status = authSessionInfo.getStatus();
      response.setStatus( status );
      // The API response also carries the mobile host and port in their string form and the
      // session's request ID, which the desktop response does not have.
      response.setHostPort( portalSecSignHostPort.toString() );
      response.setRequestId( authSessionInfo.getRequestId() );

    }
    catch( AccountNotFoundException accountNotFound )
    {
      // Status 22 from an errored result and any AccountNotFoundException from the service are
      // reported to the client with their status and message, then rethrown so processMessage
      // rolls back.
      status = accountNotFound.getStatus();
      Log.error( "Could not create an authentication session for the Portal API call of the SecSign ID '"//
          + authSessionRequest.getSecSignId() + "': "
          + accountNotFound.getMessage() + ", status = " + status );
      // Return the error message.
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    sendResponse( response );
  }

  /**
   * Poll the state of an authentication session. The response contains the state of the
   * authentication session, the name of the user and the encrypted private key.
   * @param getSessionStateRequest the request with the authentication session ID
   * @param connection_p the database connection
   * @throws AccountNotFoundException if the authentication session state could not be queried
   */
  private final void handleGetAuthSessionState(
      final GetAuthSessionStateRequest getSessionStateRequest, final Connection connection_p )
      throws AccountNotFoundException
  {
    int status;
    final AuthSessionStateResponse response = new AuthSessionStateResponse( 0 );
    try
    {
      // Get the session state from the Portal Desktop "logic".
      final PortalService.SessionState sessionState = portalService.getAuthSessionState( getSessionStateRequest.getAuthSessionId(),
          connection_p );
      // Status, real user name and encrypted private key are copied as the service returns them;
      // the key is passed on still encrypted.
      status = sessionState.getStatus();
      String realUserName = sessionState.getRealUserName();
      byte[] encPrivateKey = sessionState.getEncryptedPrivateKey();

      Log.info( "Portal Desktop got authentication session state " + status
          + " for session ID " + getSessionStateRequest.getAuthSessionId() + ", real user name is " + realUserName );
      // Set the response parameters.
      response.setStatus( status );
      response.setRealUserName( realUserName );
      response.setEncryptedPrivateKey( encPrivateKey );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      // A failed state query is logged with the queried session ID, answered with the exception's
      // status and message, and rethrown.
      status = accountNotFound.getStatus();
      // Log the missing authentication session.
      Log.error( "Could not query the authentication session state for the Portal Desktop auth session "
          + getSessionStateRequest.getAuthSessionId() + "': " + accountNotFound.getMessage() + ", status = "
          + status );
      // If there has been an exception then return the error message to the Portal Desktop client.
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    // Send the response back to the Portal Desktop client.
    sendResponse( response );
  }

  /**
   * Cancel the authentication session of the Portal Desktop client.
   * @param cancelAuthSessionRequest the request with the authentication session ID
   * @throws AccountNotFoundException if the authentication session could not be canceled
   */
  private final void handleCancelAuthSession( final CancelAuthSessionRequest cancelAuthSessionRequest )
      throws AccountNotFoundException
  {
    // Create a new response message back to the client.
    final int status;
    // The response carries no field beyond the status it is built with, so a successful reply only
    // acknowledges the cancellation.
    final CancelAuthSessionResponse response = new CancelAuthSessionResponse( 0 );
    // Cancel the authentication session.
    try
    {
      // The cancellation uses the portal information of this session and needs no database
      // connection; a failure arrives as AccountNotFoundException and is reported with its status
      // before being rethrown.
      portalService.cancelAuthSession( cancelAuthSessionRequest.getAuthSessionId(), getPortalInfo() );
      Log.info( "Canceled the Portal Desktop authentication session state with ID "
          + cancelAuthSessionRequest.getAuthSessionId() + "." );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      // Log the error in the log file.
      Log.error( "Could not cancel the authentication session for the Portal Desktop auth session "
          + cancelAuthSessionRequest.getAuthSessionId() + "': " + accountNotFound.getMessage() + ", status = "
          + status );
      // If there has been an exception then return the error message to the Portal Desktop client.
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;

    }
    // Send the response back to the Portal Desktop client to acknowledge the cancellation of the
    // authentication session.
    sendResponse( response );
  }

  /**
   * Sends the folders visible to the cookie's session, narrowed by the request's folder filter.
   * Only BadRequestException is caught: it is logged as a warning, answered with its status and
   * rethrown. Other exceptions reach processMessage without an error result from this method. When
   * the service returns null nothing is sent, yet processMessage still commits and returns true.
   */
  private final void handleGetFolders( final GetFoldersRequest getFoldersRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final FoldersResponse response;
    try
    {
      response = portalService.getFolders( getFoldersRequest.getSessionCookie(),
          getFoldersRequest.getFolderFilter(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.warning( "Could not retrieve the accessible folders of Portal Desktop session "
          + DigestUtil.toHex( getFoldersRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    if( response != null )
    {
      // Send a new response message to the client.
      sendResponse( response );
    }
  }

  /**
   * Sends the content of one folder, shaped by the request's content options. A
   * BadRequestException is logged with the folder ID and the cookie in hex form, answered with its
   * status and rethrown. Unlike handleGetFolders, the response is sent without a null check.
   */
  private final void handleGetFolderContent( final GetFolderContentRequest getFolderContentRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final FolderContentResponse response;
    try
    {
      response = portalService.getFolderContent( getFolderContentRequest.getFolderId(),
          getFolderContentRequest.getSessionCookie(), getFolderContentRequest.getContentOptions(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not retrieve the content of the folder "
          + getFolderContentRequest.getFolderId() + " queried in the Portal Desktop session "
          + DigestUtil.toHex( getFolderContentRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Creates a folder with the given name under the given parent folder and sends the service's
   * response. A BadRequestException is answered with its status and rethrown, so processMessage
   * rolls back any write the service made through the shared connection.
   */
  private final void handleCreateFolder( final CreateFolderRequest createFolderRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final CreateFolderResponse response;
    try
    {
      response = portalService.createFolder( createFolderRequest.getSessionCookie(),
          createFolderRequest.getParentFolderId(), createFolderRequest.getFolderName(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not create folder of Portal Desktop session "
          + DigestUtil.toHex( createFolderRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Deletes one item, identified by item ID, item type and version ID, which are passed to the
   * service together. A BadRequestException is answered with its status and rethrown; other
   * exceptions pass to processMessage without an error result from here.
   */
  private final void handleDeleteItem( final DeleteItemRequest deleteItemRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final DeleteItemResponse response;
    try
    {
      response = portalService.deleteItem( deleteItemRequest.getSessionCookie(), deleteItemRequest
          .getItemId(), deleteItemRequest.getItemType(), deleteItemRequest.getVersionId(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not delete item of Portal Desktop session "
          + DigestUtil.toHex( deleteItemRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Renames a folder to the requested name. A BadRequestException is logged with the cookie in
   * hex, answered with its status and rethrown for the rollback in processMessage.
   */
  private final void handleRenameFolder( final RenameFolderRequest renameFolderRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final RenameFolderResponse response;
    try
    {
      response = portalService.renameFolder( renameFolderRequest.getSessionCookie(), renameFolderRequest
          .getFolderId(), renameFolderRequest.getNewName(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not rename folder of Portal Desktop session "
          + DigestUtil.toHex( renameFolderRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Moves a folder below the requested target folder. A BadRequestException is answered with its
   * status and rethrown, so a partial move done through the shared connection is rolled back.
   */
  private final void handleMoveFolder( final MoveFolderRequest moveFolderRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final MoveFolderResponse response;
    try
    {
      response = portalService.moveFolder( moveFolderRequest.getSessionCookie(), moveFolderRequest
          .getFolderId(), moveFolderRequest.getTargetFolderId(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not move folder of Portal Desktop session "
          + DigestUtil.toHex( moveFolderRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Renames a document to the requested name; a BadRequestException is answered with its status
   * and rethrown.
   */
  private final void handleRenameDoc( final RenameDocRequest renameDocRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final RenameDocResponse response;
    try
    {
      response = portalService.renameDoc( renameDocRequest.getSessionCookie(), renameDocRequest.getDocId(),
          renameDocRequest.getNewName(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not rename doc of Portal Desktop session "
          + DigestUtil.toHex( renameDocRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sets or clears the deleted flag of an item given by ID and type. Both exception kinds are
   * answered with getStatus(): an AccountNotFoundException with its plain message, a
   * BadRequestException with the exception object passed to the error result.
   */
  private final void handleSetDeletedFlag( final SetDeletedFlagRequest setDeletedFlagRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final SetDeletedFlagResponse response;
    try
    {
      response = portalService.setDeletedFlag( setDeletedFlagRequest.getSessionCookie(), setDeletedFlagRequest
          .getItemId(), setDeletedFlagRequest.getItemType(), setDeletedFlagRequest.getDeletedFlag(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not set the deleted flag of Portal Desktop session "
          + DigestUtil.toHex( setDeletedFlagRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      // If there has been an exception then return the error message to the Portal Desktop client.
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not set the deleted flag of Portal Desktop session "
          + DigestUtil.toHex( setDeletedFlagRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends the items marked as deleted for the cookie's session. As in handleSetDeletedFlag, both
   * exception kinds are answered with their getStatus() value and then rethrown.
   */
  private final void handleGetDeletedItems( final GetDeletedItemsRequest getDeletedItemsRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final DeletedItemsResponse response;
    try
    {
      response = portalService.getDeletedItems( getDeletedItemsRequest.getSessionCookie(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not get the deleted items of Portal Desktop session "
          + DigestUtil.toHex( getDeletedItemsRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      // If there has been an exception then return the error message to the Portal Desktop client.
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not get the deleted items of Portal Desktop session "
          + DigestUtil.toHex( getDeletedItemsRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Moves documents and folders, given as two ID collections, from a source folder to a target
   * folder in the requested move mode. An AccountNotFoundException is answered with getStatus(), a
   * BadRequestException with getResultCode(); both are rethrown.
   */
  private final void handleMoveItems( final MoveItemRequest moveItemsRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final MoveItemsResponse response;
    try
    {
      response = portalService.moveItems( moveItemsRequest.getSessionCookie(), moveItemsRequest.getDocIds(),
          moveItemsRequest.getFolderIds(), moveItemsRequest.getSourceFolderId(), moveItemsRequest.getTargetFolderId(),
          moveItemsRequest.getMoveMode(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not move items of Portal Desktop session "
          + DigestUtil.toHex( moveItemsRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      // If there has been an exception then return the error message to the Portal Desktop client.
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not move items of Portal Desktop session "
          + DigestUtil.toHex( moveItemsRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Creates a shared access link for an item with the requested expiration and access password,
   * passing this portal's ID so the link belongs to it. A BadRequestException is answered with
   * getResultCode(), an AccountNotFoundException with getStatus().
   */
  private final void handleCreateSharedLink( final CreateSharedLinkRequest createSharedLinkRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final CreateSharedLinkResponse response;
    try
    {
      response = portalService.createSharedLink( createSharedLinkRequest.getSessionCookie(), //
          createSharedLinkRequest.getItemId(), createSharedLinkRequest.getItemType(), //
          createSharedLinkRequest.getExpiration(), createSharedLinkRequest.getAccessPassword(), //
          portalId, connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not create a shared access link for Portal Desktop session "
          + DigestUtil.toHex( createSharedLinkRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not create a shared access link for Portal Desktop session "
          + DigestUtil.toHex( createSharedLinkRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Deletes a shared access link by its link ID. Both exception kinds are reported to the client
   * and rethrown, a BadRequestException with getResultCode().
   */
  private final void handleDeleteSharedLink( final DeleteSharedLinkRequest deleteSharedLinkRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final DeleteSharedLinkResponse response;
    try
    {
      response = portalService.deleteSharedLink( deleteSharedLinkRequest.getSessionCookie(), //
          deleteSharedLinkRequest.getLinkId(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not delete a shared access link for Portal Desktop session "
          + DigestUtil.toHex( deleteSharedLinkRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not delete a shared access link for Portal Desktop session "
          + DigestUtil.toHex( deleteSharedLinkRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Updates expiration, password, active state and download and upload permissions of a shared
   * link. A BadRequestException is answered with getResultCode(); both exception kinds are
   * rethrown.
   */
  private final void handleUpdateSharedLink( final UpdateSharedLinkRequest updateSharedLinkRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final UpdateSharedLinkResponse response;
    try
    {
      // A missing active flag counts as true, while missing download or upload flags count as
      // false. For example, null, null, null gives active, no download, no upload, and FALSE for
      // active gives an inactive link.
      response = portalService.updateSharedLink( updateSharedLinkRequest.getSessionCookie(), updateSharedLinkRequest.getLinkId(), //
          updateSharedLinkRequest.getExpiration(), updateSharedLinkRequest.getAccessPassword(), //
          updateSharedLinkRequest.getActive() == null || updateSharedLinkRequest.getActive().booleanValue(), //
          Boolean.TRUE.equals( updateSharedLinkRequest.getAllowDownload() ), //
          Boolean.TRUE.equals( updateSharedLinkRequest.getAllowUpload() ), //
          connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not update a shared access link for Portal Desktop session "
          + DigestUtil.toHex( updateSharedLinkRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not update a shared access link for Portal Desktop session "
          + DigestUtil.toHex( updateSharedLinkRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Accepts a folder access invitation given by invitation ID and folder ID. An
   * AccountNotFoundException is answered with getStatus(), a BadRequestException with
   * getResultCode().
   */
  private final void handleAcceptFolderInvitation(
      final AcceptFolderInvitationRequest acceptFolderInvitationRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final AcceptFolderInvitationResponse response;
    try
    {
      response = portalService.acceptFolderInvitation( acceptFolderInvitationRequest.getSessionCookie(), //
          acceptFolderInvitationRequest.getInvitationId(), acceptFolderInvitationRequest.getFolderId(),
          connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not accept a folder access invitation for Portal Desktop session "
          + DigestUtil.toHex( acceptFolderInvitationRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not accept a folder access invitation for Portal Desktop session "
          + DigestUtil.toHex( acceptFolderInvitationRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Creates or updates the access of one user, addressed by ID or e-mail address, to a folder,
   * with access rights, message text and expiration, and passes this portal's ID. Failures are
   * logged with the folder ID and reported with their status or result code.
   */
  private final void handleCreateUpdateFolderAccess( //
      final CreateUpdateFolderAccessRequest createUpdateFolderAccessRequest, //
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final FolderAccessResponse response;
    try
    {
      response = portalService.createOrUpdateFolderAccess( createUpdateFolderAccessRequest.getSessionCookie(),
          createUpdateFolderAccessRequest.getFolderId(), createUpdateFolderAccessRequest.getSecSignId(),
          createUpdateFolderAccessRequest.getAccessRights(), createUpdateFolderAccessRequest.getEmailAddress(),
          createUpdateFolderAccessRequest.getMessageText(), createUpdateFolderAccessRequest.getExpiration(),
          portalId, connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not create or update a folder access for Folder "
          + createUpdateFolderAccessRequest.getFolderId() + " for Portal Desktop session "
          + DigestUtil.toHex( createUpdateFolderAccessRequest.getSessionCookie() ) + ": "
          + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not create or update a folder access for Folder "
          + createUpdateFolderAccessRequest.getFolderId()
          + " for Portal Desktop session "
          + DigestUtil.toHex( createUpdateFolderAccessRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Removes a folder access given by folder ID plus user ID or e-mail address. Only
   * BadRequestException is caught and answered with getStatus(); other exceptions pass to
   * processMessage without an error result from here.
   */
  private final void handleDeleteFolderAccess( //
      final DeleteFolderAccessRequest deleteFolderAccessRequest, //
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final DeleteFolderAccessResponse response;
    try
    {
      response = portalService.deleteFolderAccess( deleteFolderAccessRequest.getSessionCookie(), //
          deleteFolderAccessRequest.getFolderId(), deleteFolderAccessRequest.getSecSignId(),
          deleteFolderAccessRequest.getEmailAddress(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not delete a folder access for Folder "
          + deleteFolderAccessRequest.getFolderId() + " for Portal Desktop session "
          + DigestUtil.toHex( deleteFolderAccessRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends an e-mail with subject and text to the given address on behalf of the session. Failures
   * are logged with the recipient address and answered with getStatus() or, for
   * BadRequestException, getResultCode().
   */
  private final void handleSendEmail( final SendEmailRequest sendEmailRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final SendEmailResponse response;
    try
    {
      response = portalService.sendEmail( sendEmailRequest.getSessionCookie(), sendEmailRequest.getEmailAddress(), //
          sendEmailRequest.getSubject(), sendEmailRequest.getMessageText(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not send an email to " + sendEmailRequest.getEmailAddress() + " for Portal Desktop session "
          + DigestUtil.toHex( sendEmailRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not send an email to " + sendEmailRequest.getEmailAddress() + " for Portal Desktop session "
          + DigestUtil.toHex( sendEmailRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Asks the service to validate one user ID for the session and sends its answer. The failure log
   * includes the ID and the cookie in hex; a BadRequestException is answered with getResultCode().
   */
  private final void handleValidateSecSignId(
      final ValidateSecSignIdRequest validateSecSignIdRequest, final Connection connection_p )
      throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final ValidateSecSignIdResponse response;
    try
    {
      response = portalService.validateSecSignId( validateSecSignIdRequest.getSessionCookie(), validateSecSignIdRequest.getSecSignId(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not validate SecSign ID " + validateSecSignIdRequest.getSecSignId()
          + " for Portal Desktop session " + DigestUtil.toHex( validateSecSignIdRequest.getSessionCookie() ) + ": "
          + accountNotFound.getMessage() + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not validate SecSign ID " + validateSecSignIdRequest.getSecSignId()
          + " for Portal Desktop session " + DigestUtil.toHex( validateSecSignIdRequest.getSessionCookie() ) + ": "
          + badRequest.getMessage() + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends one message given by message ID. Both exception kinds are reported with the message ID
   * in the log and rethrown, a BadRequestException with getResultCode().
   */
  private final void handleGetMessage( final GetMessageRequest getMessageRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final MessageResponse response;
    try
    {
      response = portalService.getMessage( getMessageRequest.getSessionCookie(), getMessageRequest.getMessageId(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not get message with id=" + getMessageRequest.getMessageId() + " for Portal Desktop session "
          + DigestUtil.toHex( getMessageRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not get message with id=" + getMessageRequest.getMessageId() + " for Portal Desktop session "
          + DigestUtil.toHex( getMessageRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends the folders whose invitations the session's user accepted, narrowed by the request's
   * filter. A BadRequestException is answered with getResultCode(), an AccountNotFoundException
   * with getStatus().
   */
  private final void handleGetAcceptedFolders(
      final GetAcceptedFoldersRequest getAcceptedFoldersRequest, final Connection connection_p )
      throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final AcceptedFoldersResponse response;
    try
    {
      response = portalService.getAcceptedFolders( getAcceptedFoldersRequest.getSessionCookie(),
          getAcceptedFoldersRequest.getFilter(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not get accepted folders for Portal Desktop session "
          + DigestUtil.toHex( getAcceptedFoldersRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not get accepted folders for Portal Desktop session "
          + DigestUtil.toHex( getAcceptedFoldersRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends the folders the session's user has given others access to, narrowed by the request's
   * filter; exceptions are handled as in handleGetAcceptedFolders.
   */
  private final void handleGetDonoredFolders(
      final GetDonoredFoldersRequest getDonoredFoldersRequest, final Connection connection_p )
      throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final DonoredFoldersResponse response;
    try
    {
      response = portalService.getDonoredFolders( getDonoredFoldersRequest.getSessionCookie(),
          getDonoredFoldersRequest.getFilter(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not get donored folders for Portal Desktop session "
          + DigestUtil.toHex( getDonoredFoldersRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not get donored folders for Portal Desktop session "
          + DigestUtil.toHex( getDonoredFoldersRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Starts a chunked upload into a folder with file name, MIME type, file size, creation time and
   * checksum. The service call gets no database connection. A BadRequestException is answered with
   * getStatus() and rethrown; processMessage then returns false, since the upload is not finished.
   */
  private final void handleInitiateUpload( final InitiateUploadRequest initiateUploadRequest )
      throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final InitiateUploadResponse response;
    try
    {
      response = portalService.initiateUpload( initiateUploadRequest.getSessionCookie(),
          initiateUploadRequest.getFolderId(), initiateUploadRequest.getFileName(), initiateUploadRequest.getMimeType(),
          initiateUploadRequest.getFileSize(), initiateUploadRequest.getCreationTime(),
          initiateUploadRequest.getChecksum() );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not initiate an upload for Portal Desktop session "
          + DigestUtil.toHex( initiateUploadRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Stores one numbered part of an upload, identified by the object key from the upload's start.
   * The part data goes to the service unchanged, and a BadRequestException is answered with
   * getStatus() and rethrown.
   */
  private final void handleUploadDocPart( final UploadDocPartRequest uploadDocPartRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final UploadDocPartResponse response;
    try
    {
      response = portalService.uploadDocPart( uploadDocPartRequest.getSessionCookie(), uploadDocPartRequest.getObjectKey(),
          uploadDocPartRequest.getPartNumber(), uploadDocPartRequest.getPartData(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not upload a doc part for Portal Desktop session "
          + DigestUtil.toHex( uploadDocPartRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Finishes a chunked upload for the given object key. The returned flag decides whether
   * processMessage ends the exchange: a pending response keeps it open, any other response ends
   * it.
   */
  private final boolean handleCompleteUpload( final CompleteUploadRequest completeUploadRequest,
                                              final Connection connection_p )
      throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final UploadResultResponse response;
    try
    {
      response = portalService.completeUpload( completeUploadRequest.getSessionCookie(),
          completeUploadRequest.getObjectKey(),
          connection_p );

    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not complete upload for Portal Desktop session "
          + DigestUtil.toHex( completeUploadRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // The type check is done before sending, because the same response object is what reports the
    // upload as still pending; e.g. an UploadPendingResponse gives false.
    final boolean result = !( response instanceof UploadPendingResponse );
    // Send a new response message to the client.
    sendResponse( response );
    return result;
  }

  /**
   * Uploads a whole document in one request, with folder, file name, MIME type, data, creation
   * time and checksum, and sends the upload result. A BadRequestException is answered with
   * getStatus() and rethrown.
   */
  private final void handleUploadSmallDoc( final UploadSmallDocRequest uploadSmallDocRequest,
                                           final Connection connection_p )
                                               throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final UploadResultResponse response;
    try
    {
      response = portalService.uploadSmallDoc( uploadSmallDocRequest.getSessionCookie(),
          uploadSmallDocRequest.getFolderId(),
          uploadSmallDocRequest.getFileName(),
          uploadSmallDocRequest.getMimeType(),
          uploadSmallDocRequest.getDocData(),
          uploadSmallDocRequest.getCreationTime(),
          uploadSmallDocRequest.getChecksum(),
          connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not complete the small doc upload for Portal Desktop session "
          + DigestUtil.toHex( uploadSmallDocRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Cancels an upload or a download for an object key, chosen by the request's upload flag, which
   * also picks the word 'upload' or 'download' in the failure log. A BadRequestException is
   * answered with getResultCode().
   */
  private final void handleCancelUploadDownload( final CancelUploadDownloadRequest cancelUploadDownloadRequest,
      final Connection connection_p )
      throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final CancelUploadDownloadResponse response;
    try
    {
      response = portalService.cancelUploadDownload( cancelUploadDownloadRequest.getSessionCookie(),
          cancelUploadDownloadRequest.getObjectKey(),
          cancelUploadDownloadRequest.isUpload(),
          connection_p );

    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not cancel the " + ( cancelUploadDownloadRequest.isUpload() ? "upload":"download" )
          + " for object key " + cancelUploadDownloadRequest.getObjectKey() + " and Portal Desktop session "
          + DigestUtil.toHex( cancelUploadDownloadRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not cancel the " + ( cancelUploadDownloadRequest.isUpload() ? "upload":"download" )
          + " for object key " + cancelUploadDownloadRequest.getObjectKey() + " and Portal Desktop session "
          + DigestUtil.toHex( cancelUploadDownloadRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Starts a chunked download of a document with the requested part count and part size. A
   * BadRequestException is logged with the doc ID and part count, answered with getStatus() and
   * rethrown.
   */
  private final void handleInitiateDownload( final InitiateDownloadRequest initiateDownloadRequest,
                                             final Connection connection_p )
                                                 throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final InitiateDownloadResponse response;
    try
    {
      response = portalService.initiateDownload( initiateDownloadRequest.getSessionCookie(),
          initiateDownloadRequest.getDocId(),
          initiateDownloadRequest.getPartCount(),
          initiateDownloadRequest.getPartSize(),
          connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not initiate the download for doc id " + initiateDownloadRequest.getDocId()
          + " with " + initiateDownloadRequest.getPartCount() + " parts for Portal Desktop session "
          + DigestUtil.toHex( initiateDownloadRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends one part of a download and tells processMessage whether it was the last one. An
   * AccountNotFoundException is answered with getStatus(), a BadRequestException with
   * getResultCode().
   */
  private final boolean handleDownloadPart( final DownloadPartRequest downloadPartRequest,
      final Connection connection_p )
      throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final DownloadPartResponse response;
    final boolean ready;
    try
    {
      // The download is complete when the requested part is the last part of the object.
      final int expectedPart = portalService.getLastPartNumber( downloadPartRequest.getObjectKey() );
      // ready is decided before the part is fetched: with a last part number of 4, requesting part
      // 4 gives true and part 3 false. If either service call throws, ready is never returned.
      ready = expectedPart == downloadPartRequest.getPartNumber();
      response = portalService.downloadPart( downloadPartRequest.getSessionCookie(),
          downloadPartRequest.getObjectKey(),
          downloadPartRequest.getPartNumber(),
          connection_p );

    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not download part " + downloadPartRequest.getPartNumber() + " with object key "
          + downloadPartRequest.getObjectKey() + " for Portal Desktop session "
          + DigestUtil.toHex( downloadPartRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not download part " + downloadPartRequest.getPartNumber() + " with object key "
          + downloadPartRequest.getObjectKey() + " for Portal Desktop session "
          + DigestUtil.toHex( downloadPartRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
    return ready;
  }
  
  /**
   * Sends a whole document in one response. status is not final here because a failure status may
   * be replaced before it is reported.
   */
  private final void handleDownloadSmallDoc( final DownloadSmallDocRequest downloadSmallDocRequest,
      final Connection connection_p )
          throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    int status;
    final DownloadSmallDocResponse response;
    try
    {
      response = portalService.downloadSmallDoc( downloadSmallDocRequest.getSessionCookie(),
          downloadSmallDocRequest.getDocId(),
          connection_p );

    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      final boolean lowPrepaidAmount;
      // Status 9000000 from the service is replaced by 1000002, both in the error result and in
      // the rethrown exception; any other status, e.g. 404, passes through unchanged.
      if( 9000000 == status )
      {
        // Remap the status that was received from the server.
        status = 1000002;
        lowPrepaidAmount = true;
      }
      else
      {
        lowPrepaidAmount = false;
      }
      Log.error( "Could not download small document '" + downloadSmallDocRequest.getDocId()
          + "' for Portal Desktop session "
          + DigestUtil.toHex( downloadSmallDocRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      if( lowPrepaidAmount )
      {
        // The new exception carries the remapped status and keeps the original as its cause, so
        // the ProcessingException raised by processMessage reports the same message.
        throw new BadRequestException( badRequest.getMessage(), 1000002, badRequest );
      }
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  private final boolean handleSendMsg( final SendMsgRequest sendMsgRequest,
                                       final Connection connection_p )
                                           throws AccountNotFoundException, BadRequestException
  {
    boolean result = false;
    // Create a new response message back to the client.
    final int status;
    final UploadResultResponse response;
    try
    {
      // A part count of 0 means the whole message, including its attachment data, arrives in this
      // one request, so result is true and the exchange ends. Any other count goes to the
      // multipart path and leaves result false.
      if( sendMsgRequest.getPartCount() == 0 )
      {
        // Send in a single message.
        // Set the result to true indicating that all parts have been received.
        result = true;
        // Two new empty lists fill the parameters that follow the destinations; the request
        // supplies no values for them. Draft ID and reply-to message ID are passed as they come
        // from the request.
        response = portalService.sendMessage( sendMsgRequest.getSessionCookie(), sendMsgRequest.getDestinations(),
            new ArrayList<String>(), new ArrayList<String>(),
            sendMsgRequest.getSubject(), sendMsgRequest.getMessageText(), sendMsgRequest.getAttachmentDocsData(),
            sendMsgRequest.getDraftId(),
            sendMsgRequest.getReplyToMessageId(), connection_p );
      }
      else
      {
        // Send the message in two or several parts (multipart) message.
        response = portalService.sendMultipartMessage( sendMsgRequest.getSessionCookie(), sendMsgRequest.getDestinations(),
            new ArrayList<String>(), new ArrayList<String>(),
            sendMsgRequest.getSubject(), sendMsgRequest.getMessageText(), sendMsgRequest.getAttachmentDocsData(),
            sendMsgRequest.getDraftId(),
            sendMsgRequest.getReplyToMessageId(), sendMsgRequest.getPartCount(),
            connection_p );
      }

    }
    catch( AccountNotFoundException accountNotFound )
    {
      // Failures of either path are reported the same way, an AccountNotFoundException with
      // getStatus() and a BadRequestException with getResultCode(), and rethrown so that
      // processMessage rolls back.
      status = accountNotFound.getStatus();
      Log.error( "Could not send message for Portal Desktop session "
          + DigestUtil.toHex( sendMsgRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not send message for Portal Desktop session "
          + DigestUtil.toHex( sendMsgRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
    return result;
  }

  /**
   * Sends the draft list of the session's user. An AccountNotFoundException is answered with
   * getStatus() and its plain message, a BadRequestException with getResultCode() and the
   * exception.
   */
  private final void handleGetDraftList( final GetDraftListRequest getDraftListRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final DraftListResponse response;
    try
    {
      response = portalService.getDraftList( getDraftListRequest.getSessionCookie(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not get the draft list for Portal Desktop session "
          + DigestUtil.toHex( getDraftListRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not get the draft list for Portal Desktop session "
          + DigestUtil.toHex( getDraftListRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends one draft given by draft ID; the failure log names the draft ID, and both exception
   * kinds are rethrown after the error result.
   */
  private final void handleGetDraft( final GetDraftRequest getDraftRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final DraftResponse response;
    try
    {
      response = portalService.getDraft( getDraftRequest.getSessionCookie(), getDraftRequest.getDraftId(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not get the draft with draftId " + getDraftRequest.getDraftId()
          + " for Portal Desktop session "
          + DigestUtil.toHex( getDraftRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not get the draft with draftId " + getDraftRequest.getDraftId()
          + " for Portal Desktop session "
          + DigestUtil.toHex( getDraftRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  private final void handleStoreDraft( final StoreDraftRequest storeDraftRequest,
      final Connection connection_p )
      throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final StoreDraftResponse response;
    try
    {
      // Stores a new draft or updates one, given by draft ID and message ID, with destinations,
      // subject, text and attachment data. As in handleSendMsg, two new empty lists follow the
      // destinations.
      response = portalService.storeDraft( //
          storeDraftRequest.getSessionCookie(),
          storeDraftRequest.getDraftId(),
          storeDraftRequest.getMessageId(),
          storeDraftRequest.getDestinations(),
          new ArrayList<String>(),
          new ArrayList<String>(),
          storeDraftRequest.getSubject(), storeDraftRequest.getMessageText(),
          storeDraftRequest.getAttachmentDocsData(),
          connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not store/update draft with draftId " + storeDraftRequest.getDraftId()
      + " and msgId " + storeDraftRequest.getMessageId()
          + " for Portal Desktop session "
          + DigestUtil.toHex( storeDraftRequest.getSessionCookie() ) + ": "
          + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not store/update draft with draftId " + storeDraftRequest.getDraftId()
      + " and msgId " + storeDraftRequest.getMessageId()
          + " for Portal Desktop session "
          + DigestUtil.toHex( storeDraftRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Deletes one draft by draft ID. A BadRequestException is answered with getResultCode(), an
   * AccountNotFoundException with getStatus(), and both are rethrown.
   */
  private final void handleDeleteDraft( final DeleteDraftRequest deleteDraftRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final DeleteDraftResponse response;
    try
    {
      response = portalService.deleteDraft( deleteDraftRequest.getSessionCookie(), deleteDraftRequest.getDraftId(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not delete draft with draftId " + deleteDraftRequest.getDraftId()
          + " for Portal Desktop session "
          + DigestUtil.toHex( deleteDraftRequest.getSessionCookie() ) + ": "
          + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not delete draft with draftId " + deleteDraftRequest.getDraftId()
          + " for Portal Desktop session "
          + DigestUtil.toHex( deleteDraftRequest.getSessionCookie() ) + ": "
          + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends the documents below one folder as the service lists them. Only BadRequestException is
   * caught and answered with getStatus(); other exceptions reach processMessage without an error
   * result from here.
   */
  private final void handleGetRecursiveDocList(
      final GetRecursiveDocListRequest getRecursiveDocListRequest, final Connection connection_p )
      throws AccountNotFoundException, BadRequestException
  {

    // Create a new response message back to the client.
    final int status;
    final RecursiveDocListResponse response;
    try
    {
      response = portalService.getRecursiveDocList( getRecursiveDocListRequest.getSessionCookie(),
          getRecursiveDocListRequest.getFolderId(),
          connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not get the recursive doc list for folderId "
          + getRecursiveDocListRequest.getFolderId() + " for Portal Desktop session "
          + DigestUtil.toHex( getRecursiveDocListRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );

  }

  /**
   * Creates the requested folder paths below one parent folder in a single request, so a failure
   * rolls back every folder that request created through the shared connection.
   */
  private final void handleCreateFolderHierarchy(
                                                 final CreateFolderHierarchyRequest createFolderHierarchyRequest,
                                                 final Connection connection_p )
                                                     throws AccountNotFoundException, BadRequestException
  {

    // Create a new response message back to the client.
    final int status;
    final FolderHierarchyResponse response;
    try
    {
      // The folder paths are passed to the service as the request delivers them; a
      // BadRequestException is answered with getResultCode().
      response = portalService.createFolderHierarchy( createFolderHierarchyRequest.getSessionCookie(),
          createFolderHierarchyRequest.getParentFolderId(),
          createFolderHierarchyRequest.getFolderPaths(),
          connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not create folder hierarchy for parentfolderId "
          + createFolderHierarchyRequest.getParentFolderId() + " for Portal Desktop session "
          + DigestUtil.toHex( createFolderHierarchyRequest.getSessionCookie() ) + ": "
          + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not create folder hierarchy for parentfolderId "
          + createFolderHierarchyRequest.getParentFolderId() + " for Portal Desktop session "
          + DigestUtil.toHex( createFolderHierarchyRequest.getSessionCookie() ) + ": "
          + badRequest.getMessage() + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );

  }

  /**
   * Sends the quota of the session's user. Both exception kinds are logged with the cookie in hex,
   * answered and rethrown.
   */
  private final void handleGetQuota( final GetQuotaRequest getQuotaRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final QuotaResponse response;
    try
    {
      response = portalService.getQuota( getQuotaRequest.getSessionCookie(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not get the Portal Quota for Portal Desktop session "
          + DigestUtil.toHex( getQuotaRequest.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not get the Portal Quota for Portal Desktop session "
          + DigestUtil.toHex( getQuotaRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends the address book of the session's user. As in handleGetFolders, only BadRequestException
   * is caught and logged as a warning, and a null response sends nothing while processMessage
   * still commits and returns true.
   */
  private final void handleGetAddressBook( final GetAddressBookRequest getAddressBookRequest,
      final Connection connection_p ) throws AccountNotFoundException, BadRequestException
  {
    // Create a new response message back to the client.
    final int status;
    final AddressBookResponse response;
    try
    {
      response = portalService.getAddressBook( getAddressBookRequest.getSessionCookie(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.warning( "Could not get the address book for Portal Desktop session "
          + DigestUtil.toHex( getAddressBookRequest.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    if( response != null )
    {
      // Send a new response message to the client.
      sendResponse( response );
    }
  }

  /**
   * Creates or updates the address book entry for one user ID with the given entry details. An
   * AccountNotFoundException is answered with getStatus(), a BadRequestException with
   * getResultCode().
   */
  private final void handleCreateUpdateAddressBookEntry(
    final CreateUpdateAddressBookEntryRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final AddressBookEntryResponse response;
    try
    {
      response = portalService.createOrUpdateAddressBookEntry( request.getSessionCookie(), 
                                  request.getSecSignId(), 
                                  request.getEntryDetails(),
                                  connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not create/update the address book entry '"
          + request.getSecSignId() + "' for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not create/update the address book entry '"
          + request.getSecSignId() + "' for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Deletes the address book entry for one user ID; both exception kinds are logged with that ID
   * and rethrown after the error result.
   */
  private final void handleDeleteAddressBookEntry(
    final DeleteAddressBookEntryRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final DeleteAddressBookEntryResponse response;
    try
    {
      response = portalService.deleteAddressBookEntry( request.getSessionCookie(), 
                                  request.getSecSignId(), 
                                  connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not delete the address book entry '"
          + request.getSecSignId() + "' for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not delete the address book entry '"
          + request.getSecSignId() + "' for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends the user IDs that match the request's search pattern. A BadRequestException is answered
   * with getResultCode(), an AccountNotFoundException with getStatus().
   */
  private final void handleFindSecSignIds(
    final FindSecSignIdRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final FindSecSignIdResponse response;
    try
    {
      response = portalService.findSecSignIds( request.getSessionCookie(), 
                                  request.getSearchPattern(),
                                  connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not find secsign ids for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not find secsign ids for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Creates, updates or deletes a note on an item, chosen by the request's action, with note ID
   * and text. Both exception kinds are reported and rethrown for the rollback.
   */
  private final void handleCreateUpdateNote(
    final CreateUpdateNoteRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final NoteResponse response;
    try
    {
      response = portalService.createUpdateDeleteNote( request.getSessionCookie(), 
                                  request.getItemId(), 
                                  request.getItemType(),
                                  request.getNoteId(),
                                  request.getNoteText(), 
                                  request.getAction(), 
                                  connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not create, update or delete note for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not create, update or delete note for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Updates the details of the session's user ID with the given details object and sends the
   * service's response; a BadRequestException is answered with getResultCode().
   */
  private final void handleUpdateSecSignIdDetails(
    final UpdateSecSignIdDetailsRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final SecSignIdDetailsResponse response;
    try
    {
      response = portalService.updateSecSignIdDetails( request.getSessionCookie(), 
                                  request.getDetails(), 
                                  connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not update SecSignID Details for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not update SecSignID Details for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends a confirmation link to the given e-mail address. The failure log names the address, and
   * both exception kinds are rethrown after the error result.
   */
  private final void handleSendConfirmEmail(
    final SendConfirmEmailRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final ConfirmEmailResponse response;
    try
    {
      response = portalService.sendConfirmEmail( request.getSessionCookie(), request.getEmailAddress(), connection_p );
    }
    catch( AccountNotFoundException accountNotFound )
    {
      status = accountNotFound.getStatus();
      Log.error( "Could not send confirm link to email " + request.getEmailAddress() + " for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + accountNotFound.getMessage()
          + ", status = " + status );
      sendErrorResult( status, accountNotFound.getMessage() );
      throw accountNotFound;
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getResultCode();
      Log.error( "Could not send confirm link to email " + request.getEmailAddress() + " for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Ends the session given by the cookie. Only BadRequestException is caught and answered with
   * getStatus(); other exceptions pass to processMessage without an error result from here.
   */
  private final void handleLogout(
    final LogoutRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final LogoutResponse response;
    try
    {
      response = portalService.logout( request.getSessionCookie(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not process a logout for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Stores the sort column and direction for one folder. A BadRequestException is answered with
   * getStatus() and rethrown.
   */
  private final void handleChangeFolderSorting(
    final ChangeFolderSortingRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final ChangeFolderSortingResponse response;
    try
    {
      response = portalService.changeFolderSorting( request.getSessionCookie(), request.getFolderId(), request.getSortColumn(),
          request.getSortDirection(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not process a change folder sorting msg for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Checks the session named by the request's checked cookie, not by a session cookie of the
   * caller, and sends the service's answer; a BadRequestException is answered with getStatus().
   */
  private final void handleCheckSession(
    final CheckSessionRequest request,
    final Connection connection_p ) throws AccountNotFoundException,
      BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final CheckSessionResponse response;
    try
    {
      response = portalService.checkSession( request.getCheckedSessionCookie(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not process a check session msg for Portal Desktop session "
          + DigestUtil.toHex( request.getCheckedSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends the stored versions of one document; a BadRequestException is answered with getStatus()
   * and rethrown.
   */
  private final void handleGetDocumentVersions(
    final GetDocumentVersionsRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final DocumentVersionsResponse response;
    try
    {
      response = portalService.getDocumentVersions( request.getSessionCookie(), request.getDocId(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not process a get document versions msg for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends history entries of the session's user starting at the given start time, limited to the
   * given maximum number of entries; a BadRequestException is answered with getStatus().
   */
  private final void handleGetUserHistory(
    final GetUserHistoryRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final UserHistoryResponse response;
    try
    {
      response = portalService.getUserHistory( request.getSessionCookie(), request.getStartTime(), 
          request.getMaxEntries(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not process a get user history msg for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  private final void handleSearch(
    final SearchRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final SearchResponse response;
    try
    {
      // The list of search terms is copied into a String array for the service, so an empty list
      // becomes an empty array.
      response = portalService.search( request.getSessionCookie(), request.getSearchTerms().toArray( new String[ 0 ] ),
          connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not process a search msg for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Sends the encryption certificates of the listed user IDs; a BadRequestException is answered
   * with getStatus() and rethrown.
   */
  private final void handleGetEncryptionCertificates(
    final GetEncryptionCertificatesRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final int status;
    final EncryptionCertificatesResponse response;
    try
    {
      response = portalService.getEncryptionCertificates( request.getSessionCookie(), request.getSecSignIds(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      status = badRequest.getStatus();
      Log.error( "Could not process a get encryption certs msg for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + status );
      sendErrorResult( status, badRequest );
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  private final void handleSetEncryptionCertificate(
    final SetEncryptionCertificateRequest request,
    final Connection connection_p ) throws AccountNotFoundException, BadRequestException
{
    // Create a new response message back to the client.
    final SetEncryptionCertificateResponse response;
    try
    {
      // A null or zero-length certificate is passed as null, so an empty byte array from the
      // client and a missing certificate reach the service the same way.
      response = portalService.setEncryptionCertificate( request.getSessionCookie(),
          request.getCertificate() == null || request.getCertificate().length == 0 ? null : request.getCertificate(), connection_p );
    }
    catch( BadRequestException badRequest )
    {
      int badRequestStatus = badRequest.getStatus();
      Log.error( "Could not process a set encryption cert msg for Portal Desktop session "
          + DigestUtil.toHex( request.getSessionCookie() ) + ": " + badRequest.getMessage()
          + ", status = " + badRequestStatus );
      // Map the status of the failure to the status that is reported to the client.
      switch( badRequestStatus )
      {
        // Service statuses are mapped to client codes: 301 to 1200001, 304 and 325 to 1200002,
        // 2013 to 1200000 and 4016 to 1200003. Any other status, e.g. 500, is sent unchanged.
        case 301:
          badRequestStatus = 1200001;
          break;
        case 304:
        case 325:
          badRequestStatus = 1200002;
          break;
        case 2013:
          badRequestStatus = 1200000;
          break;
        case 4016:
          badRequestStatus = 1200003;
          break;
        default:
          break;
      }
      sendErrorResult( badRequestStatus, badRequest );
      // Only the client sees the mapped code; the rethrown exception keeps the service's original
      // status for processMessage.
      throw badRequest;
    }

    // Send a new response message to the client.
    sendResponse( response );
  }

  /**
   * Send the encrypted share of the approved starter whose modulus fingerprint is given in the
   * request back to the client.
   * @param encryptedShareRequest the request for the encrypted share
   * @return <code>true</code> if there is no approved starter with the given modulus fingerprint
   * @throws AccountNotFoundException if the encrypted share could not be read or the response could
   * not be sent to the client
   */
  protected boolean handleGetEncryptedShare( final EncryptedShareRequest encryptedShareRequest )
      throws AccountNotFoundException
  {
    // Check if the fingerprint of the modulus has been accepted by one of the starters.
    final byte[] fpModulus = encryptedShareRequest.getModulusFingerprint();

    Log.info( "Client requests an encrypted share for the modulus fingerprint "
        + DigestUtil.toHex( fpModulus ) );

    final EncryptedShareResponse response;
    boolean invalidFingerPrint = false;
    // The fingerprint alone selects the starter. A byte array matching no approved starter gets a
    // response with status 1 and no share.
    final ApprovedStarter approvedStarter = ApprovedStarter.findByModulusFingerprint( fpModulus );
    if( null == approvedStarter )
    {
      Log.error( "There is no approved SecSign SDE starter with the specified modulus finger print "
          + DigestUtil.toHex( fpModulus ) );

      response = new EncryptedShareResponse( 1, null );
      // invalidFingerPrint is the return value, so an unknown fingerprint ends the exchange with
      // true while a delivered share returns false.
      invalidFingerPrint = true;
    }
    else
    {
      final String contentDir = getServer().getHostConfig()
          .getTransferredFilesContentDir();
      // Without a configured content directory the method throws status 2 before anything is sent,
      // so the client gets no response from here and processMessage rolls back.
      if( null == contentDir )
      {
        throw new AccountNotFoundException(
            "No directory to store the content of the transferred files has been configured. Property secsignidportal.transferredfiles.contentdir must have a value.",
            2 );
      }
      // The share file is resolved inside the content directory by the file name stored with the
      // approved starter.
      final File contentFile = new File( contentDir, approvedStarter.getShareFileName() );
      Log.debug( "Reading the encrypted share to start the SDE server for " + approvedStarter.getEmailAddress()
          + " from " + contentFile.getAbsolutePath() );
      try
      {
        // The whole file is read into memory and sent as the share with status 0; a read failure
        // becomes status 2, with the IOException as cause and no response.
        final byte[] encryptedShare = FileUtil.readFile( contentFile );
        response = new EncryptedShareResponse( 0, encryptedShare );
      }
      catch( IOException exc )
      {
        throw new AccountNotFoundException(
            "Could not read the encrypted share to start the SDE server from a file: "//
                + exc.getMessage(),
            2, exc );
      }
    }
    sendResponse( response );
    return invalidFingerPrint;
  }

  /**
   * Pool the decrypted share that an approved starter has sent and notify all approved starters by
   * e-mail about the progress of the start.
   * @param decryptedShareRequest the request to pool the decrypted share
   * @return <code>true</code>
   * @throws AccountNotFoundException if the response could not be sent
   */
  protected boolean handlePoolDecryptedShare(
      final DecryptedShareRequest decryptedShareRequest )
      throws AccountNotFoundException
  {
    // Check if the fingerprint of the modulus has been accepted by one of the starters.
    final byte[] fpModulus = decryptedShareRequest.getModulusFingerprint();

    Log.debug( "Client has sent a decrypted share for the modulus fingerprint "
        + DigestUtil.toHex( fpModulus ) );

    PoolShareResponse response;
    final ApprovedStarter approvedStarter = ApprovedStarter.findByModulusFingerprint( fpModulus );
    if( null == approvedStarter )
    {
      Log.error( "There is no approved SecSign Portal starter with the specified modulus finger print "
          + DigestUtil.toHex( fpModulus ) );

      // An unknown fingerprint gets status 1 with -1 remaining. No connection is opened and no
      // mail is sent in this case.
      response = new PoolShareResponse( 1, -1 );
    }
    else
    {
      Log.info( "Pooling the decrypted share from " + approvedStarter.getEmailAddress() + "." );
      Connection connection = null;
      String commentMailMessage = null;
      try
      {
        // Open a database connection to pool the next decrypted share into the sub system.
        connection = openConnection( "portaldb" );
        connection.setAutoCommit( false );
        final byte[] decryptedShare = decryptedShareRequest.getDecryptedShare();
        // The server's ID service is cast to its concrete class to pool the share under the
        // starter's e-mail address; the call returns how many starters are still needed.
        final int remainingStarters = ( (SecSignIdService)getServer().getSecSignIdService() )
            .poolDecryptedShare( approvedStarter.getEmailAddress(), decryptedShare );
        response = new PoolShareResponse( 0, remainingStarters );
        // Notify all approved starters by e-mail that another starter signaled to agree to start
        // the SecSign sub system.
        commentMailMessage = approvedStarter.getEmailAddress() + " has contributed to start the SecSign ID Portal. ";
        // The count picks the mail text: e.g. 2 appends '2 more starters are still required...', 0
        // appends the completion sentence, and a negative count clears the text so no mail goes
        // out.
        if( remainingStarters > 0 )
        {
          commentMailMessage += remainingStarters + " more starters are still required to complete the SecSign ID Portal start.";
        }
        else if( remainingStarters == 0 )
        {
          commentMailMessage += "The SecSign ID Portal start has completed.";
        }
        else
        {
          commentMailMessage = null;
        }

        // Commit the status information.
        connection.commit();
      }
      catch( final Exception notAvailable )
      {
        Log.error( notAvailable, "The Shamir share of "//
            + approvedStarter.getEmailAddress() + " could not be pooled" );
        // On any exception the response reports status 2 with -1 remaining, and the separate
        // connection is rolled back; a failed rollback is only logged.
        response = new PoolShareResponse( 2, -1 );
        // Rollback the status information.
        try
        {
          Log.error( "Rollback pool decrypted share: " + notAvailable.getMessage() );
          getServer().getTransactionHelper().rollback( connection, notAvailable );
        }
        catch( SQLException sqlExc )
        {
          Log.error( sqlExc, "Rollback pool decrypted share failed" );
        }
      }
      finally
      {
        // Close the connection to the database.
        release();
      }
      // Finally notify the other approved starters by e-mail.
      if( commentMailMessage != null )
      {
        // Mail goes out after the finally block, outside the transaction, so the database work is
        // finished before any mail server is contacted; errors for single recipients are logged
        // inside sendMailToStarters.
        notifyStarters( commentMailMessage );
      }
    }
    // The response is sent in every case: unknown starter, pooled share or failed pooling.
    sendResponse( response );

    // The fingerprint of the modulus is valid so that the starter has sent a valid message.
    return true;
  }

  /**
   * Uses the server returned by the static getServer as the mail sender, which lets the public
   * sendMailToStarters also be called with another MailSender.
   */
  private static void notifyStarters( final String commentMailMessage )
  {
    sendMailToStarters( commentMailMessage, getServer() );
  }

  /**
   * Sends the given text with a fixed subject to each approved starter from the configured admin
   * sender address. Without that address nothing is sent and only an error is logged. A
   * ProcessingException for one recipient is logged and the loop continues, so the remaining
   * starters are still notified.
   */
  public static void sendMailToStarters( final String commentMailMessage,
      final MailSender mailSender )
  {
    final String senderEmailAddress = mailSender.getConfiguration().getMailConfiguration().getAdminFromAddress();
    if( null == senderEmailAddress )
    {
      Log.error( "Cannot send an e-mail to the SecSign ID Portal starters since the property secappserver.mail.admin.from is missing in the properties file." );
    }
    else
    {
      // Read all approved starter and send an e-mail.
      final ApprovedStarter[] approvedStarters = ApprovedStarter.getAll();
      for( final ApprovedStarter approvedStarter : approvedStarters )
      {
        final String receiverEmailAddress = approvedStarter.getEmailAddress();
        Log.notice( "Sending an e-mail to Portal starter " + receiverEmailAddress );
        try
        {
          mailSender.sendMail( receiverEmailAddress, //
              "SecSign ID Portal start requires your attention",
              commentMailMessage, senderEmailAddress, null );
        }
        catch( ProcessingException mailException )
        {
          Log.error( mailException, //
              "Could not send an e-mail to the SecSign ID Portal starter \""//
                  + receiverEmailAddress + '"' );
          // Continue notifying all starters that have approved the completion of the start of the
          // SecSign ID Portal application server sub system.
        }
      }
    }
  }

  /**
   * Send a result message with the given error status back to the client, e.g. if the
   * corresponding Portal Desktop request could not be processed.
   * @param errorStatusCode_p the error status code to send back
   * @param errorDescription_p error description to send back to the client together with the
   * status.
   * @param version_p The optional version number.
   * @return <code>true</code> if the result message has been sent, <code>false</code> otherwise
   */
  @Override
  protected boolean sendErrorResult( int errorStatusCode_p, String errorDescription_p,
      int version_p )
  {
    // Every error reply, whatever the request type, is an UploadResultResponse carrying the
    // status, the description and the given version. A send failure is logged and returned as
    // false instead of thrown, so handlers that send an error and then rethrow still reach their
    // own throw.
    try
    {
      final UploadResultResponse response = new UploadResultResponse( errorStatusCode_p );
      response.setErrorDescription( errorDescription_p );
      response.setVersion( version_p );
      sendResponse( response );
      return true;
    }
    catch( final AccountNotFoundException accountNotFound )
    {
      Log.error( accountNotFound, "Could not return result code to the Portal Desktop client" );
      return false;
    }
  }
}
