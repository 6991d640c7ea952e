/*
 * Syncs phone-book tags with the server through two calls. prepareTagging sends the library
 * version and gets back the callable types and a checksum-book match flag. updatePhoneBook sends
 * entries to put and delete for an end user, with an option to clear tags. Responses are Jackson
 * models whose snake_case JSON keys are mapped to camelCase fields through JsonProperty.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.JacksonModel;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.TechErrorException;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

public interface TaggingApi {

  PrepareTaggingResponse prepareTagging(String username, String passwordHash, String libVersion) throws CredentialsException, TechErrorException, IOException;

  /**
   * callable_types and checksumbook_match are bound to the fields below, so renaming a field keeps
   * the JSON key intact.
   */
  class PrepareTaggingResponse extends JacksonModel {
    @JsonProperty("callable_types")
    private String[] callableTypes;

    @JsonProperty("checksumbook_match")
    private boolean checksumbookMatch;

    public String[] getCallableTypes() {
      return callableTypes;
    }

    public void setCallableTypes(String[] callableTypes) {
      this.callableTypes = callableTypes;
    }

    public boolean isChecksumbookMatch() {
      return checksumbookMatch;
    }

    public void setChecksumbookMatch(boolean checksumbookMatch) {
      this.checksumbookMatch = checksumbookMatch;
    }
  }

  /**
   * The request sends put and delete as plain string arrays, while the response returns them as
   * Entry objects holding an end user id and a hash.
   */
  UpdatePhoneBookResponse updatePhoneBook(String username, String passwordHash, String endUserId, boolean clearTags, String[] put, String[] delete) throws CredentialsException, TechErrorException, IOException;

  class UpdatePhoneBookResponse extends JacksonModel {
    /**
     * put and delete carry no JsonProperty, so their JSON keys are taken from the field and getter
     * names as they stand.
     */
    private Entry[] put;
    private Entry[] delete;
    @JsonProperty("clear_tags")
    private boolean clearTags;

    public Entry[] getPut() {
      return put;
    }

    public void setPut(Entry[] put) {
      this.put = put;
    }

    public Entry[] getDelete() {
      return delete;
    }

    public void setDelete(Entry[] delete) {
      this.delete = delete;
    }

    public boolean isClearTags() {
      return clearTags;
    }

    public void setClearTags(boolean clearTags) {
      this.clearTags = clearTags;
    }

    /**
     * One phone-book entry: end_user_id maps to endUserId, and hash keeps its own name.
     */
    public static class Entry extends JacksonModel {
      @JsonProperty("end_user_id")
      private String endUserId;

      private String hash;

      public String getEndUserId() {
        return endUserId;
      }

      public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
      }

      public String getHash() {
        return hash;
      }

      public void setHash(String hash) {
        this.hash = hash;
      }
    }
  }
}
