/*
 * Keeps, per inbox configuration, the list of client addresses allowed to deliver to that inbox
 * over SMTP. Reads return the stored rows, and getAllowedClients reduces them to plain address
 * strings. assignInboxConfig seeds the rows from numbered configuration properties, or from two
 * built-in addresses when none are configured. updateAllowedClients replaces the whole stored list
 * by deleting and then inserting.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpInboxClient;

/**
 * Service managing the SMTP clients that are allowed to deliver to an inbox
 *
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST )
public class SmtpInboxClientService implements SmtpAllowedClientService
{
  @Inject
  private SmtpInboxClientRepository smtpInboxClientRepository;
  @Inject
  private InboxConfigRepository inboxConfigRepository;

  /**
   * Returns all smtp clients that are allowed to upload files via SMTP to the INBOX
   *
   * @param inboxConfigId
   * @return
   */
  @NotNull
  public List<SmtpInboxClient> getSmtpInboxClients(@NotNull Long inboxConfigId )
  {
    Objects.requireNonNull( inboxConfigId, "Cannot get SmtpInboxClients: inboxConfigId is null" );

    SmtpInboxClient pattern = new SmtpInboxClient();
    pattern.setInboxConfigId( inboxConfigId );

    try
    {
      // Only the inboxConfigId is set on the pattern, so every client row of that configuration is
      // returned.
      return smtpInboxClientRepository.find( pattern );
    }
    catch( DbException ex )
    {
      // A database failure is logged and turned into an empty list, so callers cannot tell a
      // failure from a configuration with no clients.
      Log.exception( ex );
    }
    return new ArrayList<>();
  }

  @NotNull
  @Override
  public List<String> getAllowedClients(@NotNull Long inboxConfigId )
  {
    // Only the address strings are kept, in the order the repository returned the rows.
    return getSmtpInboxClients( inboxConfigId ).stream().map( SmtpInboxClient::getAddress ).collect( Collectors.toList() );
  }

  /**
   * Put the existing clients burned into the environment into the database
   * @param id
   * @throws DbException
   */
  @Override
  public void assignInboxConfig(@NotNull Long id ) throws DbException
  {
    Objects.requireNonNull( id );
    // Each loaded client gets the given id before the batch insert; the loaded objects themselves
    // carry no configuration id.
    List<SmtpInboxClient> read = loadAllowedClients();
    read.forEach( e -> e.setInboxConfigId( id ) );
    smtpInboxClientRepository.insertAll( read );
  }

  /**
   * Read allowed clients from the configuration
   *
   * @return
   */
  private final List<SmtpInboxClient> loadAllowedClients()
  {
    SmsProperties props = inboxConfigRepository.getProperties();
    List<SmtpInboxClient> clients = new ArrayList<>();

    boolean found = true;
    int counter = 0;
    while( found )
    {
      // Properties are read by index starting at 0 until the first missing one, so entries at 0
      // and 1 with none at 2 give two clients, and an entry at 3 behind that gap is never read.
      String line = props.getAllowedSmtpClient( counter );
      if( line != null )
      {
        SmtpInboxClient client = new SmtpInboxClient();
        client.setAddress( line );
        clients.add( client );
      }
      else
      {
        found = false;
      }
      counter++;
    }

    // When nothing is configured, two default addresses (one IPv4 name, one IPv6) are used so the
    // list is never empty.
    if( clients.isEmpty() )
    {
      SmtpInboxClient client = new SmtpInboxClient();
      client.setAddress( "localhost" ); //IPv4
      clients.add( client );
      client = new SmtpInboxClient();
      client.setAddress( ( "fe80:0:0:0:0:0:0:1" ) ); //IPv6
      clients.add( client );
    }
    return clients;
  }

  @Override
  public void updateAllowedClients(@NotNull List<String> allowedClients, @NotNull Long inboxConfigId ) throws DbException, JobException
  {
    Objects.requireNonNull( allowedClients );
    Objects.requireNonNull( inboxConfigId, "Cannot update SmtpInboxClients: inboxConfigId is null" );
    Log.trace("Convert allowed clients from TO to SmtpInboxClient list");

    // Every address string becomes a client row bound to the given inboxConfigId.
    List<SmtpInboxClient> list = allowedClients.stream().map( e -> {
      SmtpInboxClient client = new SmtpInboxClient();
      client.setInboxConfigId( inboxConfigId );
      client.setAddress( e );
      return client;
    } ).collect( Collectors.toList() );

    // Check parameters that have been loaded from list: inboxConfigId must match
    List<SmtpInboxClient> invalid= list.stream().filter( e -> !inboxConfigId.equals( e.getInboxConfigId() )).collect( Collectors.toList());
    if(!invalid.isEmpty())
    {
      throw new JobException("Can not update SmtpInboxClient, found at least one object without valid inboxConfigId");
    }

    SmtpInboxClient filter = new SmtpInboxClient();
    filter.setInboxConfigId( inboxConfigId );
    // All rows of the configuration are deleted before the new list is inserted, so an empty
    // allowedClients clears the configuration.
    smtpInboxClientRepository.delete( filter );
    this.smtpInboxClientRepository.insertAll( list );
  }
}
