/*
 * Holds the outcome of a batch insert, built by one of three constructors that set the state to
 * OK, to FAIL with an error message and description, or to COLLISION with a batch id flag and the
 * collided ids. BatchInsertRequest reads it to choose the response status and the child elements.
 */
package com.evnovex.damis.httprequests.uploadbatch;

import java.util.HashSet;
import java.util.Set;

public class  BatchInsertResult {
  // stavy batche
  public enum states {OK, FAIL, COLLISION, VALIDATION_FAIL};
  
  // kolize atributu
  private final Set<String> collidedIds = new HashSet<String>();
  
  // stav batche
  private final states state;
  
  // error description
  private final String errorDescription;
  // error message
  private final String errorMessage;

  // indikace kolize batch id
  private final boolean batchIdCollision;

  /**
   * Constructor when batch is OK
   */
  public BatchInsertResult() {
    this.state = BatchInsertResult.states.OK;
    this.errorDescription = null;
    this.errorMessage = null;
    batchIdCollision = false;
  }

  /**
   * Constructor of fail batch
   */
  public BatchInsertResult(String errorMessage, String errorDescription) {
    this.state = BatchInsertResult.states.FAIL;
    this.errorMessage = errorMessage;
    this.errorDescription = errorDescription;
    batchIdCollision = false;
  }

  /**
   * Constructor of batch with collision problem
   */
  public BatchInsertResult(BatchInsertResult.states collisionState, boolean batchIdCollision, Set<String> collidedIds) {
    this.state = BatchInsertResult.states.COLLISION;
    this.errorMessage = null;
    this.errorDescription = null;
    this.batchIdCollision = batchIdCollision;
    // The ids are copied into this object's own set, so later changes to the caller's set have no
    // effect here and duplicates collapse.
    this.collidedIds.addAll(collidedIds);
  }

  public boolean isBatchIdCollision() {
    return batchIdCollision;
  }

  /**
   * The set is empty unless the object was built by the collision constructor; the internal set
   * itself is returned.
   */
  public Set<String> getCollidedIds() {
    return collidedIds;
  }
  
  public states getState() {
    return state;
  }
  
  public String getErrorMessage() {
    return errorMessage;
  }
  
  public String getErrorDescription() {
    return errorDescription;
  }
  
}
