/*
 * Keeps the user's name, email, developer flag, username and password in memory and in the store
 * reached through the shared manager's getPersists(). Setters write one value through at once and
 * end with beginBatch(), as saveSettings does for all five. Getters first call loadSettings, which
 * reads the store only while needsLoad is true, so the first getter fills every field and later
 * ones return the cached values. A getter after a setter on a new instance still runs that load
 * and overwrites every field with what the store returns.
 */
package com.rallerix.library;

/**
 *
 * User persisted settings
 *
 */
public class UserSettings
{
  /**
   * Static, so each constructor replaces the manager (and so the store) used by all instances.
   */
  private static BxManager manager = null;
  
  /**
   * True until the first loadSettings finishes; setters never clear it.
   */
  private Boolean needsLoad;
  
  private String name;
  private String email;
  private Boolean developer;
  
  private String username;
  private String password;

  
  public UserSettings(BxManager f_manager)
  {
    //set defaults
    needsLoad = true;
    name = "";
    email = "";
    developer = false;
    username = "";
    password = "";

    try {      
      //init the manager whose store holds the settings
      UserSettings.manager = f_manager;
    }
    catch (Exception t_e) {
      Log2.error(t_e);
    }
  }
  
  
  public void loadSettings()
  {
    if (needsLoad) {
      //move the old Username and Password entries to the XUsername and XPassword entries
      this.username = manager.getPersists().getString("Username", this.username);
      
      // The default given to getString is the current field, so a name set earlier by
      // setCredentials is also written to XUsername when no plain entry exists.
      if (this.username.length() > 0) {
        manager.getPersists().putEncryptedString("XUsername", this.username, true);
        // The plain key is removed only when it holds a non-empty value.
        if (manager.getPersists().getString("Username","").length() > 0) {
          manager.getPersists().remove("Username");
        }
        manager.getPersists().beginBatch();
      }      
      
      this.password = manager.getPersists().getString("Password", this.password);
      
      if (this.password.length() > 0) {
        manager.getPersists().putEncryptedString("XPassword", this.password, true);
        if (manager.getPersists().getString("Password","").length() > 0) {
          manager.getPersists().remove("Password");
        }
        manager.getPersists().beginBatch();
      }      
      
      // These reads replace the fields, including any values the migration step copied into them.
      this.name = manager.getPersists().getDecryptedString("XName", "", true);
      this.email = manager.getPersists().getDecryptedString("XEmail", "", true);
      this.developer = manager.getPersists().getBoolean("Developer", this.developer);
      this.username = manager.getPersists().getDecryptedString("XUsername", "", true);
      this.password = manager.getPersists().getDecryptedString("XPassword", "", true);
      
      needsLoad = false;  
    }
  }
  
  
  public void saveSettings()
  {
    manager.getPersists().putEncryptedString("XName", this.name, true);
    manager.getPersists().putEncryptedString("XEmail", this.email, true);
    manager.getPersists().putBoolean("Developer", this.developer);
    manager.getPersists().putEncryptedString("XUsername", this.username, true);
    manager.getPersists().putEncryptedString("XPassword", this.password, true);
    
    manager.getPersists().beginBatch();
  }

  
  public void setName(String f_name)
  {
    this.name = f_name;
    
    manager.getPersists().putEncryptedString("XName", this.name, true);
    manager.getPersists().beginBatch();
  }
  
  
  public String getName()
  {
    loadSettings();
    
    return(this.name);
  }


  public void setEmail(String f_email)
  {
    this.email = f_email;
    
    manager.getPersists().putEncryptedString("XEmail", this.email, true);
    manager.getPersists().beginBatch();
  }
  
  
  public String getEmail()
  {
    loadSettings();
    
    return(this.email);
  }
  
  
  public void setDeveloper(Boolean f_developer)
  {
    this.developer = f_developer;
    
    manager.getPersists().putBoolean("Developer", this.developer);
    manager.getPersists().beginBatch();
  }

  
  public Boolean isDeveloper()
  {
    loadSettings();
    
    return(this.developer);    
  }
  
  
  public void setCredentials(String f_username, String f_password)
  {
    this.username = f_username;
    this.password = f_password;
    
    manager.getPersists().putEncryptedString("XUsername", this.username, true);
    manager.getPersists().putEncryptedString("XPassword", this.password, true);
    manager.getPersists().beginBatch();
    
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
