package com.rallerix.library;

/**
 *
 * User persisted settings
 *
 */
public class UserSettings
{
  /**
   * Static, so each constructor replaces the store used by all instances.
   */
  private static BxManager store = null;
  
  private Boolean needsLoad;
  
  private String name;
  private String email;
  private Boolean developer;
  
  private String username;
  private String password;

  
  public UserSettings(BxManager f_store)
  {
    //set defaults
    needsLoad = true;
    name = "";
    email = "";
    developer = false;
    username = "";
    password = "";

    try {      
      //init the local store
      UserSettings.store = f_store;
    }
    catch (Exception t_e) {
      Log2.error(t_e);
    }
  }
  
  
  public void loadSettings()
  {
    // Loads once per instance. Setters write to the store at once and do not reset this flag.
    if (needsLoad) {
      //move the old Username and Password entries to the XUsername and XPassword entries
      this.username = store.getPersists().getString("Username", this.username);
      
      if (this.username.length() > 0) {
        store.getPersists().putEncryptedString("XUsername", this.username, true);
        if (store.getPersists().getString("Username","").length() > 0) {
          store.getPersists().remove("Username");
        }
        store.getPersists().beginBatch();
      }      
      
      this.password = store.getPersists().getString("Password", this.password);
      
      if (this.password.length() > 0) {
        store.getPersists().putEncryptedString("XPassword", this.password, true);
        if (store.getPersists().getString("Password","").length() > 0) {
          store.getPersists().remove("Password");
        }
        store.getPersists().beginBatch();
      }      
      
      // Read after the move, so the values moved above are picked up.
      this.name = store.getPersists().getDecryptedString("XName", "", true);
      this.email = store.getPersists().getDecryptedString("XEmail", "", true);
      this.developer = store.getPersists().getBoolean("Developer", this.developer);
      this.username = store.getPersists().getDecryptedString("XUsername", "", true);
      this.password = store.getPersists().getDecryptedString("XPassword", "", true);
      
      needsLoad = false;  
    }
  }
  
  
  public void saveSettings()
  {
    // Writes the fields as they are; without a prior load these are the constructor defaults and
    // they replace what is stored.
    store.getPersists().putEncryptedString("XName", this.name, true);
    store.getPersists().putEncryptedString("XEmail", this.email, true);
    store.getPersists().putBoolean("Developer", this.developer);
    store.getPersists().putEncryptedString("XUsername", this.username, true);
    store.getPersists().putEncryptedString("XPassword", this.password, true);
    
    store.getPersists().beginBatch();
  }

  
  public void setName(String f_name)
  {
    this.name = f_name;
    
    store.getPersists().putEncryptedString("XName", this.name, true);
    store.getPersists().beginBatch();
  }
  
  
  public String getName()
  {
    loadSettings();
    
    return(this.name);
  }


  public void setEmail(String f_email)
  {
    this.email = f_email;
    
    store.getPersists().putEncryptedString("XEmail", this.email, true);
    store.getPersists().beginBatch();
  }
  
  
  public String getEmail()
  {
    loadSettings();
    
    return(this.email);
  }
  
  
  public void setDeveloper(Boolean f_developer)
  {
    this.developer = f_developer;
    
    store.getPersists().putBoolean("Developer", this.developer);
    store.getPersists().beginBatch();
  }

  
  public Boolean isDeveloper()
  {
    loadSettings();
    
    return(this.developer);    
  }
  
  
  public void setCredentials(String f_username, String f_password)
  {
    // The fields are updated too, so getters on this instance return the new values without
    // loading again.
    this.username = f_username;
    this.password = f_password;
    
    store.getPersists().putEncryptedString("XUsername", this.username, true);
    store.getPersists().putEncryptedString("XPassword", this.password, true);
    store.getPersists().beginBatch();
    
  }
  
  
  public String getUsername()
  {
    loadSettings();
    
    return(this.username);    
  }
  
  
  public String getPassword()
  {
    loadSettings();

    return(this.password);    
  }
  
}
