/*
 * Keeps the app's on-device SQLite store: cached JSON snapshots, an outbox of queued mutations,
 * portable identities, their node relationships, per-device sequence counters and a capped event
 * log. Snapshot, profile, payload and server-payload text goes in through vault.encryptString and
 * comes out through vault.decryptString, and staged media files go through the byte variants.
 * Every outbox row that may leave the device carries a proof from signMutation, which draws the
 * next per-device sequence number, so changing a payload or entity id calls for a new signature.
 * Public methods are @Synchronized on the instance, so reads, writes and sequence draws from one
 * OfflineStore never interleave. Identities can be exported as a JSON capsule and imported on
 * another device, where mutations are signed again for that device.
 */
package live.matrixminds.modforge.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.util.Base64
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opens "modforge-node.db" at schema version 5; onCreate builds the version-5 layout directly,
 * while onUpgrade reaches the same layout step by step from older versions.
 */
class OfflineStore(private val appContext:Context):SQLiteOpenHelper(appContext,"modforge-node.db",null,5){
 /**
  * session is lazy, so SecureSessionStore is only built the first time signMutation asks for a
  * device id.
  */
 private val vault=ForgeVaultCrypto(); private val signer=ForgeIdentitySigner(); private val session by lazy{SecureSessionStore(appContext)}
 override fun onCreate(db:SQLiteDatabase){
  db.execSQL("CREATE TABLE snapshots(cache_key TEXT PRIMARY KEY,json TEXT NOT NULL,updated_at INTEGER NOT NULL)");
  // Rows move through status 'pending', 'conflict' and 'held_local'; mutation_key is UNIQUE, so
  // the same mutation cannot be queued twice, and the proof columns at the end are filled by
  // putProof.
  db.execSQL("CREATE TABLE outbox(id INTEGER PRIMARY KEY AUTOINCREMENT,mutation_key TEXT NOT NULL UNIQUE,authority TEXT NOT NULL,entity_type TEXT NOT NULL,entity_id TEXT NOT NULL,operation TEXT NOT NULL,payload TEXT NOT NULL,base_revision TEXT,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL,attempt_count INTEGER NOT NULL DEFAULT 0,last_attempt_at INTEGER,status TEXT NOT NULL DEFAULT 'pending',server_payload TEXT,server_revision TEXT,error TEXT,device_id TEXT,operation_sequence INTEGER,ownership_class TEXT NOT NULL DEFAULT 'device_only',payload_sha256 TEXT,signature_algorithm TEXT,public_key TEXT,operation_signature TEXT,signed_at INTEGER)")
  // Matches the lookups by authority and status ordered by created_at and id that pending,
  // conflicts and the capsule export run.
  db.execSQL("CREATE INDEX outbox_authority_status_created ON outbox(authority,status,created_at,id)")
  // Identity tables come before the security and sovereignty tables, whose foreign keys point at
  // forge_identities.
  createIdentityTables(db)
  createSecurityTables(db)
  createSovereigntyTables(db)
 }
 /**
  * Each block runs only for databases older than its version, so a version-1 database passes
  * through all four in order; addColumn and IF NOT EXISTS keep repeated steps from failing.
  */
 override fun onUpgrade(db:SQLiteDatabase,oldVersion:Int,newVersion:Int){
  if(oldVersion<2){
   // Added as plain TEXT because ALTER TABLE cannot add a NOT NULL column without a default; the
   // loop below fills it in.
   addColumn(db,"outbox","mutation_key","TEXT")
   addColumn(db,"outbox","authority","TEXT NOT NULL DEFAULT 'legacy'")
   addColumn(db,"outbox","updated_at","INTEGER NOT NULL DEFAULT 0")
   addColumn(db,"outbox","attempt_count","INTEGER NOT NULL DEFAULT 0")
   addColumn(db,"outbox","last_attempt_at","INTEGER")
   // Every row without a key gets "legacy-<id>", e.g. row 7 becomes "legacy-7", so blank keys
   // cannot collide when the unique index is built next; this must run before that index.
   db.rawQuery("SELECT id FROM outbox WHERE mutation_key IS NULL OR mutation_key=''",null).use{cursor->while(cursor.moveToNext()){db.execSQL("UPDATE outbox SET mutation_key=?,updated_at=created_at WHERE id=?", arrayOf("legacy-${cursor.getLong(0)}",cursor.getLong(0)))}}
   db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS outbox_mutation_key ON outbox(mutation_key)")
   db.execSQL("CREATE INDEX IF NOT EXISTS outbox_authority_status_created ON outbox(authority,status,created_at,id)")
  }
  // Must run before the version-4 block, which adds columns to forge_identities.
  if(oldVersion<3)createIdentityTables(db)
  if(oldVersion<4){
   addColumn(db,"outbox","device_id","TEXT")
   addColumn(db,"outbox","operation_sequence","INTEGER")
   addColumn(db,"outbox","ownership_class","TEXT NOT NULL DEFAULT 'device_only'")
   addColumn(db,"outbox","payload_sha256","TEXT");addColumn(db,"outbox","signature_algorithm","TEXT");addColumn(db,"outbox","public_key","TEXT");addColumn(db,"outbox","operation_signature","TEXT");addColumn(db,"outbox","signed_at","INTEGER")
   addColumn(db,"forge_identities","public_signing_key","TEXT");addColumn(db,"forge_identities","signing_algorithm","TEXT")
   // Existing plain rows are converted only after the new columns and tables exist.
   createSecurityTables(db);encryptExistingVaultRows(db)
  }
  // Version 5 only adds the event log table and its index.
  if(oldVersion<5)createSovereigntyTables(db)
 }
 private fun createIdentityTables(db:SQLiteDatabase){
  db.execSQL("CREATE TABLE IF NOT EXISTS forge_identities(forge_identity_id TEXT PRIMARY KEY,profile_json TEXT NOT NULL,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL,migrated_from_legacy INTEGER NOT NULL DEFAULT 0,active INTEGER NOT NULL DEFAULT 0,public_signing_key TEXT,signing_algorithm TEXT)")
  // Partial unique index: at most one row may have active=1, which is why every activation first
  // clears the flag on all rows.
  db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS forge_identity_single_active ON forge_identities(active) WHERE active=1")
  // Keyed by identity and node, so each identity has one relationship row per node, and rows go
  // away when their identity is deleted.
  db.execSQL("CREATE TABLE IF NOT EXISTS node_relationships(forge_identity_id TEXT NOT NULL,node_id TEXT NOT NULL,node_url TEXT NOT NULL,node_user_id INTEGER,hosted_forge_identity_id TEXT,state TEXT NOT NULL,last_authenticated_at INTEGER,last_successful_sync_at INTEGER,updated_at INTEGER NOT NULL,PRIMARY KEY(forge_identity_id,node_id),FOREIGN KEY(forge_identity_id) REFERENCES forge_identities(forge_identity_id) ON DELETE CASCADE)")
  db.execSQL("CREATE INDEX IF NOT EXISTS node_relationship_state ON node_relationships(forge_identity_id,state)")
 }
 /**
  * Holds the last sequence number handed out per identity and device, read and advanced by
  * nextSequence.
  */
 private fun createSecurityTables(db:SQLiteDatabase){db.execSQL("CREATE TABLE IF NOT EXISTS forge_device_sequences(forge_identity_id TEXT NOT NULL,device_id TEXT NOT NULL,last_sequence INTEGER NOT NULL DEFAULT 0,updated_at INTEGER NOT NULL,PRIMARY KEY(forge_identity_id,device_id),FOREIGN KEY(forge_identity_id) REFERENCES forge_identities(forge_identity_id) ON DELETE CASCADE)")}
 /**
  * The index matches the newest-first reads and the pruning query in recordSovereigntyEvent and
  * sovereigntyState.
  */
 private fun createSovereigntyTables(db:SQLiteDatabase){db.execSQL("CREATE TABLE IF NOT EXISTS sovereignty_events(id INTEGER PRIMARY KEY AUTOINCREMENT,forge_identity_id TEXT NOT NULL,event_type TEXT NOT NULL,title TEXT NOT NULL,detail TEXT NOT NULL DEFAULT '',ownership_class TEXT NOT NULL DEFAULT 'device_only',created_at INTEGER NOT NULL,FOREIGN KEY(forge_identity_id) REFERENCES forge_identities(forge_identity_id) ON DELETE CASCADE)");db.execSQL("CREATE INDEX IF NOT EXISTS sovereignty_event_identity_time ON sovereignty_events(forge_identity_id,created_at DESC,id DESC)")}
 /**
  * For snapshots and forge_identities, rewrites every value that vault.isEncrypted reports as
  * plain; values it already recognises are left as they are, so running twice does not wrap them
  * again.
  */
 private fun encryptExistingVaultRows(db:SQLiteDatabase)=listOf("snapshots" to "cache_key","forge_identities" to "forge_identity_id").forEach{(table,id)->
  db.rawQuery("SELECT $id,${if(table=="snapshots")"json"else"profile_json"} FROM $table",null).use{c->while(c.moveToNext()){val key=c.getString(0);val v=c.getString(1);if(!vault.isEncrypted(v))db.update(table,ContentValues().apply{put(if(table=="snapshots")"json"else"profile_json",vault.encryptString(v))},"$id=?",arrayOf(key))}}}
  .also{db.rawQuery("SELECT id,payload,server_payload FROM outbox",null).use{c->while(c.moveToNext()){val values=ContentValues();val p=c.getString(1);if(!vault.isEncrypted(p))values.put("payload",vault.encryptString(p));if(!c.isNull(2)){val sp=c.getString(2);if(!vault.isEncrypted(sp))values.put("server_payload",vault.encryptString(sp))};if(values.size()>0)db.update("outbox",values,"id=?",arrayOf(c.getLong(0).toString()))}}}
 private fun addColumn(db:SQLiteDatabase,table:String,column:String,definition:String){var found=false;db.rawQuery("PRAGMA table_info($table)",null).use{c->while(c.moveToNext()){if(c.getString(1)==column)found=true}};if(!found)db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")}
 /**
  * CONFLICT_REPLACE overwrites any earlier snapshot under the same key and stamps it with the
  * current time.
  */
 @Synchronized fun putSnapshot(key:String,json:String){writableDatabase.insertWithOnConflict("snapshots",null,ContentValues().apply{put("cache_key",key);put("json",vault.encryptString(json));put("updated_at",System.currentTimeMillis())},SQLiteDatabase.CONFLICT_REPLACE)}
 /**
  * Returns null when the key is missing; otherwise whatever vault.decryptString gives for the
  * stored text.
  */
 @Synchronized fun snapshot(key:String)=readableDatabase.rawQuery("SELECT json FROM snapshots WHERE cache_key=?",arrayOf(key)).use{if(it.moveToFirst())vault.decryptString(it.getString(0))else null}

 /**
  * Relies on the single-active index, so LIMIT 1 just stops the scan; returns null when no
  * identity is active.
  */
 @Synchronized fun activePortableIdentity():PortableForgeIdentity?=readableDatabase.rawQuery("SELECT forge_identity_id,profile_json,created_at,updated_at,migrated_from_legacy FROM forge_identities WHERE active=1 LIMIT 1",null).use{cursor->
  if(cursor.moveToFirst())PortableForgeIdentity(cursor.getString(0).orEmpty(),vault.decryptString(cursor.getString(1).orEmpty()).orEmpty(),cursor.getLong(2),cursor.getLong(3),cursor.getInt(4)==1)else null
 }

 /**
  * Ids are stored lowercased by the creating methods, so callers must pass a lowercased id to find
  * a row.
  */
 @Synchronized fun portableIdentity(forgeIdentityId:String):PortableForgeIdentity?=readableDatabase.rawQuery("SELECT forge_identity_id,profile_json,created_at,updated_at,migrated_from_legacy FROM forge_identities WHERE forge_identity_id=? LIMIT 1",arrayOf(forgeIdentityId)).use{cursor->
  if(cursor.moveToFirst())PortableForgeIdentity(cursor.getString(0).orEmpty(),vault.decryptString(cursor.getString(1).orEmpty()).orEmpty(),cursor.getLong(2),cursor.getLong(3),cursor.getInt(4)==1)else null
 }

 /**
  * Returns the active identity unchanged if there is one, ignoring every argument in that case;
  * otherwise it activates the requested id if stored, or creates it.
  */
 @Synchronized fun ensurePortableIdentity(profileJson:String,legacyAuthority:String?=null,requestedForgeIdentityId:String?=null,migratedFromLegacy:Boolean=false):PortableForgeIdentity{
  activePortableIdentity()?.let{return it}
  // With no requested id a random UUID is used; either way it is lowercased to match how rows are
  // keyed.
  val forgeId=(requestedForgeIdentityId ?: UUID.randomUUID().toString()).lowercase()
  if(portableIdentity(forgeId)!=null){
   activateIdentity(forgeId)
   return portableIdentity(forgeId)!!
  }
  val now=System.currentTimeMillis()
  // Inserting with active=1 is valid here because the first line returned early if any identity
  // was already active.
  writableDatabase.insertOrThrow("forge_identities",null,ContentValues().apply{
   put("forge_identity_id",forgeId);put("profile_json",vault.encryptString(profileJson));put("created_at",now);put("updated_at",now);put("migrated_from_legacy",if(migratedFromLegacy)1 else 0);put("active",1)
   put("public_signing_key",signer.publicKey(forgeId));put("signing_algorithm","SHA256withECDSA")
  })
  // Moves outbox rows and snapshots stored under the given authority and under "legacy" onto the
  // new identity.
  rekeyLegacyData(forgeId,legacyAuthority)
  return portableIdentity(forgeId)!!
 }

 /**
  * Unlike ensurePortableIdentity, this always makes the given id the active one, creating it or
  * overwriting its profile and signing key.
  */
 @Synchronized fun createOrActivatePortableIdentity(forgeIdentityId:String,profileJson:String,migratedFromLegacy:Boolean=false):PortableForgeIdentity{
  val forgeId=forgeIdentityId.lowercase();val now=System.currentTimeMillis()
  writableDatabase.beginTransaction()
  try{
   // Clearing the active flag first keeps the single-active index from rejecting the insert or
   // update that sets active=1 below.
   writableDatabase.execSQL("UPDATE forge_identities SET active=0 WHERE active=1")
   if(portableIdentity(forgeId)==null)writableDatabase.insertOrThrow("forge_identities",null,ContentValues().apply{
    put("forge_identity_id",forgeId);put("profile_json",vault.encryptString(profileJson));put("created_at",now);put("updated_at",now);put("migrated_from_legacy",if(migratedFromLegacy)1 else 0);put("active",1)
    put("public_signing_key",signer.publicKey(forgeId));put("signing_algorithm","SHA256withECDSA")
   })
   else writableDatabase.update("forge_identities",ContentValues().apply{put("profile_json",vault.encryptString(profileJson));put("updated_at",now);put("active",1);put("public_signing_key",signer.publicKey(forgeId));put("signing_algorithm","SHA256withECDSA")},"forge_identity_id=?",arrayOf(forgeId))
   // Without this call endTransaction rolls back, so an exception from the insert leaves the
   // previously active identity in place.
   writableDatabase.setTransactionSuccessful()
  }finally{writableDatabase.endTransaction()}
  return portableIdentity(forgeId)!!
 }

 /**
  * Clears and sets the flag in one transaction; an unknown id updates nothing, and the commit then
  * leaves no identity active.
  */
 @Synchronized fun activateIdentity(forgeIdentityId:String){writableDatabase.beginTransaction();try{writableDatabase.execSQL("UPDATE forge_identities SET active=0 WHERE active=1");writableDatabase.update("forge_identities",ContentValues().apply{put("active",1)},"forge_identity_id=?",arrayOf(forgeIdentityId));writableDatabase.setTransactionSuccessful()}finally{writableDatabase.endTransaction()}}

 /**
  * The trailing let{} turns the update's row count into Unit, so callers get no result; an unknown
  * id changes nothing.
  */
 @Synchronized fun savePortableProfile(forgeIdentityId:String,profileJson:String)=writableDatabase.update("forge_identities",ContentValues().apply{put("profile_json",vault.encryptString(profileJson));put("updated_at",System.currentTimeMillis())},"forge_identity_id=?",arrayOf(forgeIdentityId)).let{}

 /**
  * Builds a UTF-8 JSON capsule holding the identity, its snapshots, node relationships and queued
  * mutations, with staged media inlined as Base64; throws IllegalStateException when the id is
  * unknown.
  */
 @Synchronized fun exportIdentityPayload(forgeIdentityId:String):ByteArray{
  val identity=portableIdentity(forgeIdentityId) ?: error("Forge Identity not found on this device.")
  val snapshots=JSONArray()
  // Snapshot keys end in ".<identity id>", e.g. "wall.<id>", so the LIKE pattern collects every
  // cached view for this identity.
  readableDatabase.rawQuery("SELECT cache_key,json,updated_at FROM snapshots WHERE cache_key LIKE ? ORDER BY cache_key",arrayOf("%.$forgeIdentityId")).use{c->while(c.moveToNext())snapshots.put(JSONObject().put("key",c.getString(0)).put("json",vault.decryptString(c.getString(1))).put("updated_at",c.getLong(2)))}
  val relationships=JSONArray()
  readableDatabase.rawQuery("SELECT node_id,node_url,hosted_forge_identity_id,last_successful_sync_at,updated_at FROM node_relationships WHERE forge_identity_id=? ORDER BY updated_at DESC",arrayOf(forgeIdentityId)).use{c->while(c.moveToNext())relationships.put(JSONObject().put("node_id",c.getString(0)).put("node_url",c.getString(1)).put("hosted_forge_identity_id",c.stringOrNull(2)).put("last_successful_sync_at",c.longOrNull(3)).put("updated_at",c.getLong(4)))}
  val mutations=JSONArray()
  var mediaBytes=0L
  // Only 'pending' and 'held_local' rows are exported; rows in conflict stay behind.
  readableDatabase.rawQuery("SELECT mutation_key,entity_type,entity_id,operation,payload,base_revision,created_at,status FROM outbox WHERE authority=? AND status IN('pending','held_local') ORDER BY created_at,id",arrayOf(forgeIdentityId)).use{c->while(c.moveToNext()){
   val payload=JSONObject(vault.decryptString(c.getString(4)).orEmpty())
   val path=payload.optString("local_media_path")
   // Media is read only for paths inside the staging folder that exist as files; the running total
   // across all rows is capped at 96 MiB (100,663,296 bytes), and going over throws
   // IllegalArgumentException.
   val media=if(path.isNotBlank()&&isStagedMediaPath(path)&&File(path).isFile){val bytes=readStagedMedia(path);mediaBytes+=bytes.size;require(mediaBytes<=96L*1024*1024){"Pending media is too large for one capsule."};Base64.encodeToString(bytes,Base64.NO_WRAP)}else null
   mutations.put(JSONObject().put("mutation_key",c.getString(0)).put("entity_type",c.getString(1)).put("entity_id",c.getString(2)).put("operation",c.getString(3)).put("payload",payload).put("base_revision",c.stringOrNull(5)).put("created_at",c.getLong(6)).put("status",c.getString(7)).put("media_base64",media))
  }}
  // The profile is parsed back into a JSON object so the capsule nests it rather than quoting it;
  // a stored profile that is not a JSON object makes this throw.
  return JSONObject()
   .put("schema","modforge.identity-capsule.v1").put("exported_at",System.currentTimeMillis())
   .put("identity",JSONObject().put("forge_identity_id",identity.forgeIdentityId).put("profile_json",JSONObject(identity.profileJson)).put("created_at",identity.createdAt).put("updated_at",identity.updatedAt))
   .put("snapshots",snapshots).put("relationships",relationships).put("mutations",mutations)
   .put("security",JSONObject().put("tokens_included",false).put("private_key_included",false).put("reauthentication_required",true))
   .toString().toByteArray(Charsets.UTF_8)
 }

 /**
  * Reads a capsule from exportIdentityPayload, makes its identity the active one and returns how
  * many snapshots, relationships and mutations were taken in.
  */
 @Synchronized fun importIdentityPayload(bytes:ByteArray):CapsuleImportResult{
  val root=JSONObject(String(bytes,Charsets.UTF_8))
  // The schema tag and the id format are checked before anything is written.
  require(root.optString("schema")=="modforge.identity-capsule.v1"){"Unsupported identity capsule."}
  val identity=root.getJSONObject("identity")
  val forgeId=identity.getString("forge_identity_id").lowercase()
  // Accepts only the canonical lowercase UUID form with version digit 1 to 5 and variant digit 8,
  // 9, a or b.
  require(forgeId.matches(Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$"))){"The capsule identity is invalid."}
  val profileJson=identity.getJSONObject("profile_json").toString()
  // Runs before the loops below, so imported mutations and relationships find their identity row.
  createOrActivatePortableIdentity(forgeId,profileJson)
  var snapshotCount=0;val snapshots=root.optJSONArray("snapshots") ?: JSONArray()
  for(index in 0 until snapshots.length()){
   val item=snapshots.getJSONObject(index);val key=item.optString("key")
   val prefix=key.substringBeforeLast('.',"")
   // Only keys for this identity with one of four prefixes are kept: "wall.<forgeId>" is stored,
   // while "feed.<forgeId>" or a key for another identity is skipped.
   if(key.endsWith(".$forgeId")&&prefix in setOf("identity","wall","profile_dashboard","living_node")){putSnapshot(key,item.getString("json"));snapshotCount++}
  }
  var relationshipCount=0;val relationships=root.optJSONArray("relationships") ?: JSONArray()
  for(index in 0 until relationships.length()){
   val item=relationships.getJSONObject(index);val nodeId=item.optString("node_id");val nodeUrl=item.optString("node_url")
   if(nodeId.isBlank()||nodeUrl.isBlank())continue
   // Node user id and last authentication are dropped and the state set to
   // AUTHENTICATION_REQUIRED, so each node must be signed into again; a missing or zero last-sync
   // time becomes null.
   upsertNodeRelationship(NodeRelationship(forgeId,nodeId,nodeUrl,null,item.optString("hosted_forge_identity_id").ifBlank{null},NodeRelationshipState.AUTHENTICATION_REQUIRED,null,item.optLong("last_successful_sync_at").takeIf{it>0},System.currentTimeMillis()));relationshipCount++
  }
  var mutationCount=0;val mutations=root.optJSONArray("mutations") ?: JSONArray()
  // The count covers only mutations that were actually inserted; duplicates and blank keys are not
  // counted.
  for(index in 0 until mutations.length())if(importCapsuleMutation(forgeId,mutations.getJSONObject(index)))mutationCount++
  return CapsuleImportResult(forgeId,profileJson,snapshotCount,relationshipCount,mutationCount)
 }

 /**
  * Inserts one capsule mutation for the given authority and returns true only if a new row was
  * written.
  */
 private fun importCapsuleMutation(authority:String,item:JSONObject):Boolean{
  val key=item.optString("mutation_key");if(key.isBlank())return false
  // A mutation_key already in the outbox is skipped, so importing the same capsule twice adds no
  // rows.
  readableDatabase.rawQuery("SELECT 1 FROM outbox WHERE mutation_key=? LIMIT 1",arrayOf(key)).use{if(it.moveToFirst())return false}
  val payload=item.getJSONObject("payload")
  // Inline media is written to a new staging file on this device and the payload path is pointed
  // at it, since the exporting device's path means nothing here.
  item.optString("media_base64").takeIf{it.isNotBlank()}?.let{encoded->
   val name=File(payload.optString("local_media_path")).name.ifBlank{"capsule-media.bin"}
   payload.put("local_media_path",stageMedia(payload.optString("file_name",name),Base64.decode(encoded,Base64.NO_WRAP)).absolutePath)
  }
  // Without inline media, a path outside this device's staging folder is removed from the payload
  // so later reads and deletes ignore it.
  if(item.optString("media_base64").isBlank()&&payload.has("local_media_path")&&!isStagedMediaPath(payload.optString("local_media_path")))payload.remove("local_media_path")
  val entityType=item.getString("entity_type");val entityId=item.getString("entity_id");val operation=item.getString("operation")
  val createdAt=item.optLong("created_at",System.currentTimeMillis())
  val visibility=payload.optString("visibility").ifBlank{payload.optString("profile_visibility")}
  // Ownership is worked out again from entity type and visibility instead of trusting the
  // capsule's own class.
  val ownership=DataOwnershipPolicy.forMutation(entityType,visibility)
  // Only operations that may leave the device are signed, with a fresh sequence number for this
  // device.
  val proof=if(ownership.leavesDevice)signMutation(authority,key,entityType,entityId,operation,ownership,payload.toString(),createdAt)else null
  // Rows that may not leave the device are kept as 'held_local' without a proof; CONFLICT_IGNORE
  // returns -1 on a clash, which yields false.
  return writableDatabase.insertWithOnConflict("outbox",null,ContentValues().apply{put("mutation_key",key);put("authority",authority);put("entity_type",entityType);put("entity_id",entityId);put("operation",operation);put("payload",vault.encryptString(payload.toString()));put("base_revision",item.optString("base_revision").ifBlank{null});put("created_at",createdAt);put("updated_at",System.currentTimeMillis());put("status",if(ownership.leavesDevice)"pending" else "held_local");put("ownership_class",ownership.wireValue);proof?.let{putProof(this,it)}},SQLiteDatabase.CONFLICT_IGNORE)>0
 }

 /**
  * CONFLICT_REPLACE on the (identity, node) key swaps the whole row, so any field left null in the
  * object is stored as NULL rather than kept.
  */
 @Synchronized fun upsertNodeRelationship(relationship:NodeRelationship){writableDatabase.insertWithOnConflict("node_relationships",null,ContentValues().apply{
  put("forge_identity_id",relationship.forgeIdentityId);put("node_id",relationship.nodeId);put("node_url",relationship.nodeUrl)
  relationship.nodeUserId?.let{put("node_user_id",it)}?:putNull("node_user_id")
  relationship.hostedForgeIdentityId?.let{put("hosted_forge_identity_id",it)}?:putNull("hosted_forge_identity_id")
  put("state",relationship.state.name)
  relationship.lastAuthenticatedAt?.let{put("last_authenticated_at",it)}?:putNull("last_authenticated_at")
  relationship.lastSuccessfulSyncAt?.let{put("last_successful_sync_at",it)}?:putNull("last_successful_sync_at")
  put("updated_at",relationship.updatedAt)
 },SQLiteDatabase.CONFLICT_REPLACE)}

 /**
  * node_user_id is read as Long and narrowed to Int; state text is mapped through
  * NodeRelationshipState.fromStorage.
  */
 @Synchronized fun nodeRelationship(forgeIdentityId:String,nodeId:String):NodeRelationship?=readableDatabase.rawQuery("SELECT forge_identity_id,node_id,node_url,node_user_id,hosted_forge_identity_id,state,last_authenticated_at,last_successful_sync_at,updated_at FROM node_relationships WHERE forge_identity_id=? AND node_id=? LIMIT 1",arrayOf(forgeIdentityId,nodeId)).use{cursor->
  if(!cursor.moveToFirst())null else NodeRelationship(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getLong(3).takeIf{!cursor.isNull(3)}?.toInt(),cursor.getString(4),NodeRelationshipState.fromStorage(cursor.getString(5)),cursor.longOrNull(6),cursor.longOrNull(7),cursor.getLong(8))
 }

 /**
  * Changes only state and updated_at, plus last_successful_sync_at when successfulSync is true;
  * with no matching row nothing happens.
  */
 @Synchronized fun updateRelationshipState(forgeIdentityId:String,nodeId:String,state:NodeRelationshipState,successfulSync:Boolean=false){
  val now=System.currentTimeMillis()
  writableDatabase.update("node_relationships",ContentValues().apply{put("state",state.name);put("updated_at",now);if(successfulSync)put("last_successful_sync_at",now)},"forge_identity_id=? AND node_id=?",arrayOf(forgeIdentityId,nodeId))
 }

 /**
  * For the given authority and for "legacy", moves outbox rows to the new identity and copies
  * snapshots under the new key.
  */
 @Synchronized fun rekeyLegacyData(forgeIdentityId:String,legacyAuthority:String?){
  // filterNotNull and distinct keep a null or "legacy" argument from running the same pass twice.
  listOf(legacyAuthority,"legacy").filterNotNull().distinct().forEach{oldAuthority->
   writableDatabase.update("outbox",ContentValues().apply{put("authority",forgeIdentityId)},"authority=?",arrayOf(oldAuthority))
   listOf("identity","wall","living_node").forEach{prefix->
    val old=snapshot("$prefix.$oldAuthority") ?: if(prefix=="identity")snapshot("identity.current") else if(prefix=="living_node")snapshot("living_node.current") else null
    // Snapshots are copied, never moved, and an existing snapshot for the new identity is never
    // overwritten; e.g. "wall.42" is copied to "wall.<forgeId>" only if that key is empty.
    if(old!=null&&snapshot("$prefix.$forgeIdentityId")==null)putSnapshot("$prefix.$forgeIdentityId",old)
   }
  }
 }

 /**
  * Queues a signed mutation and returns its row id, or -1 when ownership keeps the data on the
  * device.
  */
 @Synchronized fun enqueue(authority:String,entityType:String,entityId:String,operation:String,payload:JSONObject,baseRevision:String?,replaceExisting:Boolean=false):Long{
  val now=System.currentTimeMillis()
  val visibility=payload.optString("visibility").ifBlank{payload.optString("profile_visibility")}
  val ownership=DataOwnershipPolicy.forMutation(entityType,visibility)
  // Data that must not leave the device is never queued.
  if(!ownership.leavesDevice)return -1
  // With replaceExisting, the oldest pending row with the same authority, entity and operation is
  // rewritten instead of queuing a second one.
  if(replaceExisting){
   val existing=readableDatabase.rawQuery("SELECT id,mutation_key,base_revision,created_at FROM outbox WHERE authority=? AND entity_type=? AND entity_id=? AND operation=? AND status='pending' ORDER BY id LIMIT 1", arrayOf(authority,entityType,entityId,operation)).use{c->
    if(c.moveToFirst())ExistingMutation(c.getLong(0),c.getString(1),c.stringOrNull(2),c.getLong(3))else null
   }
   // The replaced row keeps its key, created_at and any base revision it already had, gets its
   // retry counters reset, and is signed again with a new sequence number.
   if(existing!=null){payload.put("client_mutation_id",existing.key);val proof=signMutation(authority,existing.key,entityType,entityId,operation,ownership,payload.toString(),existing.createdAt);writableDatabase.update("outbox",ContentValues().apply{put("payload",vault.encryptString(payload.toString()));put("base_revision",existing.baseRevision?:baseRevision);put("updated_at",now);put("attempt_count",0);putNull("last_attempt_at");putProof(this,proof)},"id=?",arrayOf(existing.id.toString()));return existing.id}
  }
  val key=UUID.randomUUID().toString()
  // The key is written into the payload before signing, so the signed payload already carries
  // client_mutation_id.
  payload.put("client_mutation_id",key)
  val proof=signMutation(authority,key,entityType,entityId,operation,ownership,payload.toString(),now)
  // insertOrThrow throws on a database error instead of returning -1, so -1 from this method only
  // ever means a device-only mutation.
  return writableDatabase.insertOrThrow("outbox",null,ContentValues().apply{put("mutation_key",key);put("authority",authority);put("entity_type",entityType);put("entity_id",entityId);put("operation",operation);put("payload",vault.encryptString(payload.toString()));put("base_revision",baseRevision);put("created_at",now);put("updated_at",now);putProof(this,proof)})
 }
 /**
  * Signs or holds back any unsigned pending rows before reading, so each returned mutation has a
  * proof; the order is queue order, by created_at then id.
  */
 @Synchronized fun pending(authority:String):List<PendingMutation>{signLegacyPending(authority);return readableDatabase.rawQuery("SELECT id,mutation_key,authority,entity_type,entity_id,operation,payload,base_revision,created_at,attempt_count,device_id,operation_sequence,ownership_class,payload_sha256,signature_algorithm,public_key,operation_signature,signed_at FROM outbox WHERE authority=? AND status='pending' ORDER BY created_at,id",arrayOf(authority)).use{c->generateSequence{if(!c.moveToNext())null else PendingMutation(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5)?:"",vault.decryptString(c.getString(6).orEmpty()).orEmpty(),c.stringOrNull(7),c.getLong(8),c.getInt(9),c.stringOrNull(10),c.longOrNull(11),DataOwnership.fromWire(c.getString(12)),c.stringOrNull(13),c.stringOrNull(14),c.stringOrNull(15),c.stringOrNull(16),c.longOrNull(17))}.toList()}}
 /**
  * Increments the counter in SQL, so a missing id changes nothing.
  */
 @Synchronized fun markAttempt(id:Long){val now=System.currentTimeMillis();writableDatabase.execSQL("UPDATE outbox SET attempt_count=attempt_count+1,last_attempt_at=?,updated_at=? WHERE id=?",arrayOf(now,now,id))}
 /**
  * Deletes the staged media file named in the payload before deleting the row; cancelEntity and
  * retryConflict also use this to discard rows.
  */
 @Synchronized fun complete(id:Long){val raw=readableDatabase.rawQuery("SELECT payload FROM outbox WHERE id=?",arrayOf(id.toString())).use{if(it.moveToFirst())vault.decryptString(it.getString(0))else null};raw?.let(::deleteStagedMedia);writableDatabase.delete("outbox","id=?",arrayOf(id.toString()))}
 /**
  * Status 'conflict' takes the row out of pending and pendingCount until retryConflict acts on it.
  */
 @Synchronized fun markConflict(id:Long,serverPayload:String,serverRevision:String?,message:String){writableDatabase.update("outbox",ContentValues().apply{put("status","conflict");put("server_payload",vault.encryptString(serverPayload));put("server_revision",serverRevision);put("error",message);put("updated_at",System.currentTimeMillis())},"id=?",arrayOf(id.toString()))}
 @Synchronized fun conflicts(authority:String):List<SyncConflict> = readableDatabase.rawQuery("SELECT id,entity_type,payload,server_payload,server_revision,error FROM outbox WHERE authority=? AND status='conflict' ORDER BY created_at",arrayOf(authority)).use{c->
  generateSequence{if(!c.moveToNext())null else SyncConflict(c.getLong(0),c.getString(1).orEmpty(),vault.decryptString(c.getString(2).orEmpty()).orEmpty(),(c.stringOrNull(3)?.let(vault::decryptString) ?: "{}"),c.getString(4),c.getString(5)?:"Home node data changed.")}.toList()
 }
 /**
  * Without overwrite the row and its media are dropped; with overwrite it goes back to pending
  * based on the server's revision, flagged conflict_policy "overwrite", and is signed again
  * because the payload changed.
  */
 @Synchronized fun retryConflict(id:Long,overwrite:Boolean){if(!overwrite){complete(id);return};val row=readableDatabase.rawQuery("SELECT payload,server_revision FROM outbox WHERE id=?",arrayOf(id.toString())).use{if(it.moveToFirst())it.getString(0) to it.getString(1) else null}?:return;val payload=JSONObject(vault.decryptString(row.first).orEmpty()).put("conflict_policy","overwrite");writableDatabase.update("outbox",ContentValues().apply{put("status","pending");put("base_revision",row.second);put("payload",vault.encryptString(payload.toString()));put("updated_at",System.currentTimeMillis());putNull("server_payload");putNull("server_revision");putNull("error")},"id=?",arrayOf(id.toString()));resignMutation(id,payload.toString())}
 @Synchronized fun pendingCount(authority:String)=readableDatabase.rawQuery("SELECT COUNT(*) FROM outbox WHERE authority=? AND status='pending'",arrayOf(authority)).use{it.moveToFirst();it.getInt(0)}

 /**
  * Stores a local event for an identity, cutting type, title and detail to 64, 160 and 500
  * characters, and does nothing for an unknown identity.
  */
 @Synchronized fun recordSovereigntyEvent(forgeIdentityId:String,eventType:String,title:String,detail:String="",ownership:DataOwnership=DataOwnership.DEVICE_ONLY){
  if(portableIdentity(forgeIdentityId)==null)return
  writableDatabase.insert("sovereignty_events",null,ContentValues().apply{put("forge_identity_id",forgeIdentityId);put("event_type",eventType.take(64));put("title",title.take(160));put("detail",detail.take(500));put("ownership_class",ownership.wireValue);put("created_at",System.currentTimeMillis())})
  // Keeps only the 200 newest events per identity, by created_at and then id, so the log cannot
  // grow without bound.
  writableDatabase.execSQL("DELETE FROM sovereignty_events WHERE forge_identity_id=? AND id NOT IN (SELECT id FROM sovereignty_events WHERE forge_identity_id=? ORDER BY created_at DESC,id DESC LIMIT 200)",arrayOf(forgeIdentityId,forgeIdentityId))
 }

 /**
  * Gathers counts, relationships and the 40 newest events for one identity into a
  * LocalSovereigntyState.
  */
 @Synchronized fun sovereigntyState(forgeIdentityId:String):LocalSovereigntyState{
  // Counts snapshots whose key ends in ".<identity id>", the same pattern the capsule export uses.
  val snapshots=readableDatabase.rawQuery("SELECT COUNT(*) FROM snapshots WHERE cache_key LIKE ?",arrayOf("%.$forgeIdentityId")).use{it.moveToFirst();it.getInt(0)}
  // One grouped query gives a count per outbox status; statuses with no rows are absent from the
  // map and read as 0 below.
  val counts=readableDatabase.rawQuery("SELECT status,COUNT(*) FROM outbox WHERE authority=? GROUP BY status",arrayOf(forgeIdentityId)).use{cursor->buildMap{while(cursor.moveToNext())put(cursor.getString(0),cursor.getInt(1))}}
  val relationships=readableDatabase.rawQuery("SELECT forge_identity_id,node_id,node_url,node_user_id,hosted_forge_identity_id,state,last_authenticated_at,last_successful_sync_at,updated_at FROM node_relationships WHERE forge_identity_id=? ORDER BY updated_at DESC",arrayOf(forgeIdentityId)).use{cursor->
   generateSequence{if(!cursor.moveToNext())null else NodeRelationship(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getLong(3).takeIf{!cursor.isNull(3)}?.toInt(),cursor.getString(4),NodeRelationshipState.fromStorage(cursor.getString(5)),cursor.longOrNull(6),cursor.longOrNull(7),cursor.getLong(8))}.toList()
  }
  val events=readableDatabase.rawQuery("SELECT id,event_type,title,detail,ownership_class,created_at FROM sovereignty_events WHERE forge_identity_id=? ORDER BY created_at DESC,id DESC LIMIT 40",arrayOf(forgeIdentityId)).use{cursor->
   generateSequence{if(!cursor.moveToNext())null else SovereigntyEvent("local-${cursor.getLong(0)}","device",cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),Instant.ofEpochMilli(cursor.getLong(5)).toString())}.toList()
  }
  // The second figure adds held-local outbox rows to the snapshot count: 3 snapshots and 2 held
  // rows give 5.
  return LocalSovereigntyState(snapshots,snapshots+(counts["held_local"]?:0),counts["pending"]?:0,counts["conflict"]?:0,relationships,events)
 }

 /**
  * Moves every row still under authority 'legacy' to the given authority, whatever its status.
  */
 @Synchronized fun adoptLegacy(authority:String){writableDatabase.update("outbox",ContentValues().apply{put("authority",authority)},"authority='legacy'",null)}
 /**
  * Ids are collected into a list first, so the cursor is closed before complete deletes each row
  * and its staged media.
  */
 @Synchronized fun cancelEntity(authority:String,entityType:String,entityId:String)=readableDatabase.rawQuery("SELECT id FROM outbox WHERE authority=? AND entity_type=? AND entity_id=? AND status='pending'",arrayOf(authority,entityType,entityId)).use{c->generateSequence{if(!c.moveToNext())null else c.getLong(0)}.toList()}.forEach(::complete)
 /**
  * Merges changes into the oldest pending wall create for the entity, overwriting keys that clash,
  * and signs it again; returns false when no such row exists.
  */
 @Synchronized fun updatePendingCreate(authority:String,entityId:String,changes:JSONObject):Boolean{
  val row=readableDatabase.rawQuery("SELECT id,payload FROM outbox WHERE authority=? AND entity_type='wall' AND entity_id=? AND operation LIKE 'wall.create%' AND status='pending' ORDER BY id LIMIT 1",arrayOf(authority,entityId)).use{if(it.moveToFirst())it.getLong(0) to it.getString(1) else null}?:return false
  val payload=JSONObject(vault.decryptString(row.second).orEmpty());changes.keys().forEach{payload.put(it,changes.get(it))}
  writableDatabase.update("outbox",ContentValues().apply{put("payload",vault.encryptString(payload.toString()));put("updated_at",System.currentTimeMillis())},"id=?",arrayOf(row.first.toString()))
  resignMutation(row.first,payload.toString());return true
 }
 /**
  * After the server assigns an id, rewrites pending rows that still point at the local id so later
  * operations use the server id.
  */
 @Synchronized fun remapEntity(authority:String,entityType:String,localId:String,serverId:Int){
  val rows=readableDatabase.rawQuery("SELECT id,entity_id,payload FROM outbox WHERE authority=? AND status='pending'",arrayOf(authority)).use{c->generateSequence{if(!c.moveToNext())null else Triple(c.getLong(0),c.getString(1),c.getString(2))}.toList()}
  rows.forEach{(id,oldEntityId,rawPayload)->
   val payload=JSONObject(vault.decryptString(rawPayload).orEmpty())
   var changed=false
   // Matches by string form, so a parent_id of 17 or "17" both match localId "17"; the value
   // written is the numeric server id.
   listOf("parent_id","wall_id").forEach{key->if(payload.has(key)&&payload.opt(key)?.toString()==localId){payload.put(key,serverId);changed=true}}
   // The entity id itself changes only when entityType is "wall"; e.g. localId "tmp-1" and
   // serverId 42 turn that entity id into "42".
   val nextEntityId=if(entityType=="wall"&&oldEntityId==localId)serverId.toString() else oldEntityId
   if(changed||nextEntityId!=oldEntityId)writableDatabase.update("outbox",ContentValues().apply{put("entity_id",nextEntityId);put("payload",vault.encryptString(payload.toString()));put("updated_at",System.currentTimeMillis())},"id=?",arrayOf(id.toString()))
   // Passing nextEntityId keeps the new signature on the entity id just written.
   if(changed||nextEntityId!=oldEntityId)resignMutation(id,payload.toString(),nextEntityId)
  }
 }

 /**
  * Files get a random UUID name, so the original name is not kept; the extension keeps only
  * letters and digits, up to 8: "photo.JPEG" keeps "JPEG", "a.tar-gz" gives "targz", and a name
  * without a dot gives "bin".
  */
 fun stageMedia(fileName:String,bytes:ByteArray):File{val dir=File(appContext.filesDir,"modforge-outbox").apply{mkdirs()};val ext=fileName.substringAfterLast('.',"bin").replace(Regex("[^A-Za-z0-9]"),"").take(8).ifBlank{"bin"};val file=File(dir,"${UUID.randomUUID()}.$ext");file.writeBytes(vault.encryptBytes(bytes));return file}
 /**
  * Counterpart to stageMedia: reads the whole file into memory before calling vault.decryptBytes.
  */
 fun readStagedMedia(path:String):ByteArray=vault.decryptBytes(File(path).readBytes())
 /**
  * The URI carries only the file name, under the "<package>.vault" authority.
  */
 fun stagedMediaUri(file:File):Uri=Uri.Builder().scheme("content").authority("${appContext.packageName}.vault").appendPath(file.name).build()
 /**
  * Malformed JSON or a path outside the staging folder leaves every file alone, and delete errors
  * are swallowed.
  */
 private fun deleteStagedMedia(rawPayload:String){val path=runCatching{JSONObject(rawPayload).optString("local_media_path")}.getOrDefault("");if(path.isNotBlank()&&isStagedMediaPath(path))runCatching{File(path).takeIf(File::isFile)?.delete()}}
 /**
  * Canonical paths resolve ".." and links, so only files placed directly in the staging folder
  * match; any error gives false.
  */
 private fun isStagedMediaPath(path:String):Boolean=runCatching{File(path).canonicalFile.parentFile==File(appContext.filesDir,"modforge-outbox").canonicalFile}.getOrDefault(false)

 private fun Cursor.stringOrNull(index:Int):String?=if(isNull(index))null else getString(index)
 private fun Cursor.longOrNull(index:Int):Long?=if(isNull(index))null else getLong(index)

 /**
  * Draws the next sequence for this identity and device, signs the mutation fields with it, and
  * records the signer's public key and algorithm on the identity row.
  */
 private fun signMutation(authority:String,mutationKey:String,entityType:String,entityId:String,operation:String,ownership:DataOwnership,payload:String,createdAt:Long):ForgeOperationProof{
  val deviceId=session.deviceId();val sequence=nextSequence(authority,deviceId)
  val proof=signer.sign(authority,deviceId,sequence,mutationKey,entityType,entityId,operation,ownership,payload,createdAt)
  writableDatabase.update("forge_identities",ContentValues().apply{put("public_signing_key",proof.publicKey);put("signing_algorithm",proof.algorithm)},"forge_identity_id=?",arrayOf(authority))
  return proof
 }
 /**
  * Sequences start at 1 and increase by one per signature for each identity and device: a stored 4
  * yields 5 and stores 5.
  */
 private fun nextSequence(authority:String,deviceId:String):Long{
  val current=readableDatabase.rawQuery("SELECT last_sequence FROM forge_device_sequences WHERE forge_identity_id=? AND device_id=?", arrayOf(authority,deviceId)).use{if(it.moveToFirst())it.getLong(0)else 0L}
  val next=current+1
  writableDatabase.insertWithOnConflict("forge_device_sequences",null,ContentValues().apply{put("forge_identity_id",authority);put("device_id",deviceId);put("last_sequence",next);put("updated_at",System.currentTimeMillis())},SQLiteDatabase.CONFLICT_REPLACE)
  return next
 }
 /**
  * Writes all eight proof columns, including ownership_class, into the given values.
  */
 private fun putProof(values:ContentValues,proof:ForgeOperationProof)=values.apply{
  put("device_id",proof.deviceId);put("operation_sequence",proof.sequence);put("ownership_class",proof.ownership.wireValue);put("payload_sha256",proof.payloadSha256)
  put("signature_algorithm",proof.algorithm);put("public_key",proof.publicKey);put("operation_signature",proof.signature);put("signed_at",proof.signedAt)
 }
 /**
  * Signs a row again from its stored key, authority, type, operation, ownership and created_at; a
  * missing row is ignored.
  */
 private fun resignMutation(id:Long,payload:String,entityIdOverride:String?=null){
  val row=readableDatabase.rawQuery("SELECT mutation_key,authority,entity_type,entity_id,operation,ownership_class,created_at FROM outbox WHERE id=?",arrayOf(id.toString())).use{if(!it.moveToFirst())null else listOf(it.getString(0),it.getString(1),it.getString(2),it.getString(3),it.getString(4),it.getString(5),it.getLong(6).toString())}?:return
  val entityId=entityIdOverride?:row[3]
  val proof=signMutation(row[1],row[0],row[2],entityId,row[4],DataOwnership.fromWire(row[5]),payload,row[6].toLong())
  writableDatabase.update("outbox",ContentValues().apply{putProof(this,proof)},"id=?",arrayOf(id.toString()))
 }
 /**
  * Gives a proof to pending rows that have none; rows whose ownership says they stay on the device
  * become 'held_local' with an explanatory error instead of being signed.
  */
 private fun signLegacyPending(authority:String){
  readableDatabase.rawQuery("SELECT id,mutation_key,entity_type,entity_id,operation,payload,created_at FROM outbox WHERE authority=? AND status='pending' AND (operation_signature IS NULL OR operation_signature='')",arrayOf(authority)).use{c->generateSequence{if(!c.moveToNext())null else LegacyMutation(c.getLong(0),c.getString(1).orEmpty(),c.getString(2).orEmpty(),c.getString(3).orEmpty(),c.getString(4).orEmpty(),c.getString(5).orEmpty(),c.getLong(6))}.toList()}.forEach{row->
   val payload=vault.decryptString(row.encryptedPayload).orEmpty();val json=runCatching{JSONObject(payload)}.getOrDefault(JSONObject())
   val visibility=json.optString("visibility").ifBlank{json.optString("profile_visibility")}
   val ownership=DataOwnershipPolicy.forMutation(row.entityType,visibility)
   // return@forEach skips only this row and moves on to the next.
   if(!ownership.leavesDevice){writableDatabase.update("outbox",ContentValues().apply{put("status","held_local");put("ownership_class",ownership.wireValue);put("error","This operation belongs only to the local Forge vault.")},"id=?",arrayOf(row.id.toString()));return@forEach}
   val proof=signMutation(authority,row.key,row.entityType,row.entityId,row.operation,ownership,payload,row.createdAt)
   writableDatabase.update("outbox",ContentValues().apply{putProof(this,proof)},"id=?",arrayOf(row.id.toString()))
  }
 }
 /**
  * Snapshot of the pending row that enqueue rewrites when replaceExisting is set.
  */
 private data class ExistingMutation(val id:Long,val key:String,val baseRevision:String?,val createdAt:Long)
 /**
  * encryptedPayload holds the stored column text, before vault.decryptString.
  */
 private data class LegacyMutation(val id:Long,val key:String,val entityType:String,val entityId:String,val operation:String,val encryptedPayload:String,val createdAt:Long)
}
