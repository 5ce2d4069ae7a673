package com.obvodex.crossplay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONException;

public final class LauncherActivity extends Activity {
  private static final int TONE_ECHO = 2;

  final ExecutorService io = Executors.newSingleThreadExecutor();
  ContainerProbe store;
  String page = "home";
  int selectedGame = 1, hostSeats = 2;
  int sceneSelection = 0;
  String[] roomIds = new String[0], roomLabels = new String[0];
  String[] latency; boolean busy;
  int[] latencyMs;
  volatile boolean searching;
  volatile int queueEpoch;
  Runnable afterAllFiles;

  private void matchSearch(String game, int epoch, int gameIndex) {
    // token is cleared once the match is handed to the UI; otherwise the network state is cleaned up
    String token="";
    try {
      ContainerProbe probe=store;
      String action="queue";
      String[] queued;
      while(true) {
        queued=NetworkClient.requestLobby(this,probe,action,game,"");
        // The loop ends when the search is cancelled, a newer epoch starts, or queued[2] is not
        // "0". In every case token is taken from queued[3], so cleanup knows about it.
        if(!searching||epoch!=queueEpoch||!"0".equals(queued[2])) {token=queued[3];break;}
        Thread.sleep(1000);probe=store;action="poll";
      }
      // The match token and game are committed before any further network step.
      if(!token.isEmpty() && !"0".equals(token)) {
        store.prefs.edit().putString("network.match",token).putString("network.game",game).commit();
      }
      // A cancelled or superseded search stops here with token still set, so the finally block
      // cleans up.
      if(!searching||epoch!=queueEpoch) return;
      String handoff="";
      // A queued[4] of "0" makes this device the host. The host requests a code and posts it as
      // "token\tcode".
      boolean host="0".equals(queued[4]);
      if(host) {
        String code=NetworkClient.requestLobby(this,store,"makecode",game,"")[2];
        NetworkClient.requestLobby(this,store,"code",game,token+"\t"+code);handoff=code;
      } else {
        String token2=token;
        // The guest polls once a second until seat[3] carries the handoff. A non-"0" seat[2] with
        // no handoff means the match ended.
        while(searching&&epoch==queueEpoch) {
          String seat[]=NetworkClient.requestLobby(this,store,"match",game,token2);
          if(!seat[3].isEmpty()){handoff=seat[3];break;}
          if(!"0".equals(seat[2]))throw new IOException("Match ended before it started");
          Thread.sleep(1000);
        }
      }
      // Checked again because the search may have been cancelled during the host or guest waits.
      if(!searching||epoch!=queueEpoch||handoff.isEmpty()) return;
      String finalToken2 = handoff; boolean finalHost = host;
      // Token is set to null only after the launch is posted, so the finally block skips
      // cleanupNetwork. Any throw or early return before this point leaves cleanup to run.
      runOnUiThread(()->quickMatchLaunch(epoch,gameIndex,finalHost,finalToken2));token=null;
    } catch(Exception exception) {
      // Only the current epoch reports the failure. Failures from stale searches are dropped
      // silently.
      if(epoch==queueEpoch){searching=false;runOnUiThread(new DispatchTask2(this,exception,3));}
    } finally {if(token!=null){try{cleanupNetwork(true);}catch(Exception ignored){}}}
  }

  private void startMatchQueue() {
    // Incrementing the epoch makes any older search thread stop at its next check. gameIndex is
    // captured so the search stays tied to the game chosen here, even if selectedGame changes
    // later.
    searching=true;final int epoch=++queueEpoch,gameIndex=selectedGame;
    final String game=ContainerProbe.GAME_IDS[gameIndex];
    page="queue";sceneSelection=0;render();
    io.execute(new DispatchTask(this,game,epoch,gameIndex));
  }

  private void refreshQuickLobby() throws IOException,NoSuchAlgorithmException,JSONException {
    store.prepareAssets();String[] lobby=NetworkClient.requestLobby(this,store,"list",ContainerProbe.GAME_IDS[selectedGame],"");java.util.ArrayList<String>ids=new java.util.ArrayList<>(),labels=new java.util.ArrayList<>();
    // Rows start at index 2, and empty rows are skipped. Each other row must hold "id\tlabel".
    for(int index=2;index<lobby.length;index++) if(!lobby[index].isEmpty()){String[]row=lobby[index].split("\\t");ids.add(row[0]);labels.add(row[1]);}
    roomIds=ids.toArray(new String[0]);roomLabels=labels.toArray(new String[0]);
  }

  private void openQuickLobby(){page="matches";sceneSelection=0;render();}
  /**
   * For example, 5 seconds becomes refreshRunning(6).
   */
  private void refreshRunningLater(int seconds){refreshRunning(seconds+1);}

  private void countRelinked(int[]count){count[0]=store.relinkAvailable(false);}
  /**
   * For example, 1 gives "1 link restored" and 3 gives "3 links restored".
   */
  private void showRestoreResult(int[] count){render();UiView.uiMapRefresh();message(count[0]>0?count[0]+" link"+(count[0]==1?"":"s")+" restored from the project folder.":"Nothing to restore: the folder has no unlinked files.");}

  private void setScouterOn(String title,String path){
    SceneView.setScouter(true,store.bytesDone,store.bytesTotal,title.toUpperCase(java.util.Locale.ROOT),path);
  }

  private void postCallback(String title,String path){
    runOnUiThread(new CallbackTask(this,title,path,2));
  }

  private void finishScouterWork(MultiPartRarException pack,String error,Runnable action){
    // busy and keep-screen-on are cleared before any result is shown.
    busy=false;getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    SceneView.setScouter(false,0,-1,"","");
    // A missing multi-part pack takes precedence over an error. The follow-up action runs only on
    // success.
    if(pack!=null)promptRarFolder(pack);else if(error!=null)message(error);else action.run();
  }

  /**
   * MultiPartRarException is caught apart from other failures so it leads to the folder prompt
   * instead of a message.
   */
  private void runScouterTask(ThrowingRunnable work,Runnable after){
    MultiPartRarException pack=null;String error=null;
    try{work.run();}
    catch(MultiPartRarException missingPack){pack=missingPack;}
    catch(Exception failure){error=failure.getMessage();}
    final MultiPartRarException finalPack=pack;final String finalError=error;
    runOnUiThread(new ProgressPoller(this,finalPack,finalError,after,3));
  }

  // servers without a measured latency sort last
  private int compareLatency(Integer first,Integer second){
    // For example, -1 and 40 become MAX_VALUE and 40. Integer.compare is used because subtracting
    // MAX_VALUE would overflow.
    int firstMs = latencyMs[first]<0?Integer.MAX_VALUE:latencyMs[first], secondMs = latencyMs[second]>=0?latencyMs[second]:Integer.MAX_VALUE;
    return Integer.compare(firstMs,secondMs);
  }

  private void joinWithText(int game,EditText input,DialogInterface sourceDialog,int which){
    launch(game,TONE_ECHO,input.getText().toString().trim());
  }

  private void onPlayChoice(int game,DialogInterface sourceDialog,int which){
    if(which==2){EditText input=new EditText(this);input.setSingleLine();input.setHint("Join code or address:port/token");padBuilder(this).setTitle("Join game").setView(input).setPositiveButton("Join",(dialog,inner)->joinWithText(game,input,dialog,inner)).setNegativeButton("Cancel",null).show();}
    else launch(game,which,"");
  }

  private void findImportLoop() throws InterruptedException{
    String import_;
    while((import_=SceneView.findNextImport())!=null){
      // "WAIT" means no import is ready yet, so poll again after 200 ms. Null ends the loop.
      if(import_.equals("WAIT")){Thread.sleep(200);continue;}
      // Split limit 3 keeps any tabs inside the path in parts[2].
      String[] parts=import_.split("\t",3);int game=Integer.parseInt(parts[0]),type=Integer.parseInt(parts[1]);
      // A failed import reports the requested game with empty text, and the loop continues.
      try{String[] result=store.importFile(game,type,new java.io.File(parts[2])).split("\t",2);SceneView.findImportDone(true,Integer.parseInt(result[0]),result[1]);}catch(Exception error){SceneView.findImportDone(false,game,"");}
    }
  }

  private void startUpMigration() throws IOException{
    store.cleanupDirectories();java.io.File library=store.getLibraryDir();ContainerProbe.createFolderLayout(library);java.io.File marker=new java.io.File(library,".migrated-1");
    if(!marker.exists()){
      // counts links that could not be moved; the marker is only written when none are left
      int remaining=0;
      for(int target=0;target<36;target++){
        if(ContainerProbe.isIndex28(target))continue;String legacy=store.prefs.getString(ContainerProbe.assetFileName(target),"");
        // The separator is appended so a sibling folder whose name starts with the library path is
        // not taken as already inside it.
        if(legacy.isEmpty()||legacy.equals(store.getBakedLinkPath(target))||legacy.startsWith(library.getAbsolutePath()+java.io.File.separator))continue;
        int game=ContainerProbe.gameIndexForSlot(target);boolean moved;
        try{
          if(ContainerProbe.isSupported(target)){
            // The copy lands in a staging "image" file. The link is repointed only after the
            // header check and the move succeed.
            java.io.File scratch=store.createStagingDir();java.io.File work = new java.io.File(scratch,"image");String originalName;
            try{
              // Progress is reported once per whole MB. For example, 3,500,000 copied bytes >> 20
              // gives 3, so the listener fires at most once per MB step.
              if(legacy.startsWith("content:")){Uri source=Uri.parse(legacy);originalName=store.queryDisplayName(source);try(java.io.InputStream in=store.context.getContentResolver().openInputStream(source);java.io.OutputStream out=new java.io.BufferedOutputStream(new java.io.FileOutputStream(work),1024*1024)){byte[] buffer=new byte[256*1024];int read;long progressStep=-1;store.bytesTotal=store.getContentSize(source);long copied=0;store.bytesDone=0;while((read=in.read(buffer))!=-1){out.write(buffer,0,read);copied+=read;store.bytesDone=copied;long progress=copied>>20;Consumer listener=store.progressListener;if(listener!=null&&progress!=progressStep){progressStep=progress;listener.accept("Moving "+ContainerProbe.GAME_TITLES[game]+" into NimbusProjectDBZ: "+progress+" MB");}}}}
              else{java.io.File original=new java.io.File(legacy);originalName=original.getName();ContainerProbe.copyFile(original,work);}
              String proof=ContainerProbe.describeDiscImage(target,ContainerProbe.readHeader(work,ContainerProbe.getHeaderSize(target)),work);
              // A non-null description means the header no longer matches. Throwing leaves the old
              // link untouched and counts the slot as remaining.
              if(proof!=null)throw new IOException("link no longer matches");java.io.File image=ContainerProbe.romOrDiscDir(library,target,ContainerProbe.GAME_IDS[game],originalName);ContainerProbe.moveFile(work,image);ContainerProbe.deleteRecursively(scratch);store.clearSavedPath(target,image.getAbsolutePath());store.prefs.edit().putString(ContainerProbe.assetFileName(target),image.getAbsolutePath()).remove(ContainerProbe.assetFileName(target)+".uri").commit();moved=true;
            }catch(Exception imageError){try{ContainerProbe.deleteRecursively(scratch);}catch(Exception ignored){}throw imageError;}
          } else{
            java.io.File scratch=store.createStagingDir();
            try{
              Consumer listener=store.progressListener;
              if(listener!=null)listener.accept("Moving the "+ContainerProbe.GAME_TITLES[game]+" pack into NimbusProjectDBZ…");
              ContainerProbe.copyDirectory(new java.io.File(legacy),scratch);if(ContainerProbe.isAltFormat(target))ContainerProbe.validateTextureFolder(scratch);else if(ContainerProbe.isExtendedIndex(target))ContainerProbe.checkPackFolder(scratch,target);java.io.File directory=ContainerProbe.mediaDirFor(library,target,ContainerProbe.GAME_IDS[game]);ContainerProbe.moveFile(scratch,directory);store.clearSavedPath(target,directory.getAbsolutePath());store.prefs.edit().putString(ContainerProbe.assetFileName(target),directory.getAbsolutePath()).commit();moved=true;
            }catch(Exception directoryError){try{ContainerProbe.deleteRecursively(scratch);}catch(Exception ignored){}throw directoryError;}
          }
        }catch(Exception ignored){moved=false;}
        if(!moved)remaining++;
      }
      // The marker is written only when every link moved, so the next start retries the rest.
      if(remaining==0)try(java.io.FileOutputStream out=new java.io.FileOutputStream(marker)){out.write(1);}
    }
    // These run whether or not migration was needed.
    store.relinkAvailable(false);store.migrateSaves();vaultGate();
  }

  private void startUpCleanup(){
    store.cleanupDirectories();
    int removed=0;
    for(int target=0;target<36;target++){
      if(!store.hasSavedPath(target))continue;
      // Both the path key and its ".uri" key are removed for an invalid image.
      if(!store.isStoredImageValid(target)){store.prefs.edit().remove(ContainerProbe.assetFileName(target)).remove(ContainerProbe.assetFileName(target)+".uri").commit();removed++;}
    }
    // Relinking and the UI refresh happen only when something was removed.
    if(removed>0)store.relinkAvailable(true);
    if(removed>0)runOnUiThread(new ActivityAction(this,12));
    store.migrateSaves();vaultGate();
  }

  private void startUpScouter(){
    java.io.File marker=new java.io.File(store.getLibraryDir(),".migrated-1");
    if(!marker.exists())scouterWork("Moving links into NimbusProjectDBZ",new BackgroundTask(this,6),new ActivityAction(this,12));
    else io.execute(new ActivityAction(this,13));
  }

  private void pingServers() throws IOException,NoSuchAlgorithmException,JSONException {
    store.prepareAssets();String[] lobby=NetworkClient.requestLobby(this,store,"ping",ContainerProbe.GAME_IDS[selectedGame],"");
    for(int index=0;index<22;index++){
      // Entries start at index 2. A missing entry gives empty text and -1 ms, and "-1" shows
      // OFFLINE. Decimals are truncated: "37.8" stores 37 but displays "37.8 MS".
      String value=index+2<lobby.length?lobby[index+2]:"";if(value==null)value="";latencyMs[index]=value.isEmpty()||value.equals("-1")?-1:(int)Double.parseDouble(value);
      latency[index]=value.isEmpty()?"":(latencyMs[index]<0?"OFFLINE":value+" MS");
    }
  }

  /**
   * which 0 maps to 2 seats. The count is committed before launching.
   */
  private void setSeatsAndLaunch(DialogInterface dialog,int which){hostSeats=which+2;store.prefs.edit().putInt("np_seats",hostSeats).commit();launch(selectedGame,3,"");}

  private void prepareComponents() {
    for(String component:new String[]{"core","host","renderer"}) {
      // The IOException is rethrown unchecked, so the first failing component stops the rest.
      try{store.selectComponent(component,ContainerProbe.GAME_IDS[selectedGame],"");}
      catch(IOException error){throw new IllegalStateException(error.getMessage(),error);}
    }
  }

  private void announceComponents(){message("Bundled components selected for the next launch.");}

  private void joinRoom(String[] handoff,String room) throws IOException,NoSuchAlgorithmException,JSONException {
    // The one-element array carries the join handoff, taken from response index 2, back to the
    // caller.
    handoff[0]=NetworkClient.requestLobby(this,store,"join",ContainerProbe.GAME_IDS[selectedGame],room)[2];
  }

  private void launchJoined(String[] handoff){launch(selectedGame,TONE_ECHO,handoff[0]);}

  private void clearLinkChoice(int target,DialogInterface dialog,int which) {
    store.prefs.edit().remove(ContainerProbe.assetFileName(target)).remove(ContainerProbe.assetFileName(target)+".uri").putBoolean("unlinked."+target,true).commit();render();
  }

  private void vaultCheckRun(java.util.ArrayList<String[]>findings,boolean cancelled){vaultStep(findings,0,cancelled);}

  private void afterVaultItem(String error,java.util.ArrayList<String[]>findings,int nextIndex,boolean cancelled){
    // The next finding is processed whether this one succeeded or not.
    if(error==null)toast("Saved game used",true);else message(error);vaultStep(findings,nextIndex+1,cancelled);
  }

  private void vaultPrompt(LauncherBase launching,java.util.ArrayList<String[]>findings,int index,boolean cancelled){
    store.getSaveVault().sync();
    runOnUiThread(new LauncherTask3(this,findings,index,cancelled,0));
  }

  private void vaultPromptYes(LauncherBase launching,java.util.ArrayList<String[]>findings,int index,boolean cancelled,DialogInterface dialog,int which){
    io.execute(new LauncherTask3(this,findings,index,cancelled,1));
  }

  private void vaultSync(LauncherBase launching){
    SaveVault vault=store.getSaveVault();
    synchronized(vault){
      synchronized(vault){
        if(SaveVault.debug){
          vault.saveDir.getAbsolutePath();
          vault.vaultDir.getAbsolutePath();
          vault.backupDir.getAbsolutePath();
          throw null;
        }
      }
    }
  }

  private void vaultContinue(LauncherBase launching,java.util.ArrayList<String[]>findings,int index,boolean cancelled,DialogInterface dialog,int which){
    io.execute(new ActivityAction(this,0));
    vaultStep(findings,index+1,cancelled);
  }

  private void vaultContinueAlt(LauncherBase launching,java.util.ArrayList<String[]>findings,int index,boolean cancelled,DialogInterface dialog,int which){
    io.execute(new ActivityAction(this,0));
    vaultStep(findings,index+1,cancelled);
  }

  private void vaultDone(String message,int count,java.util.ArrayList<String[]>findings,boolean cancelled){
    // An empty message means full success. For example, a count of 1 reads "1 saved game
    // restored".
    toast(count+(message.isEmpty()?" saved game"+(count==1?"":"s")+" restored":" restored, some could not be used"),message.isEmpty());if(!message.isEmpty())message(message);vaultStep(findings,1,cancelled);
  }

  private void vaultRunNext(java.util.ArrayList<?>queue,java.util.ArrayList<String[]>findings0,boolean cancelled){
    Iterator<?> iterator=queue.iterator();
    if(iterator.hasNext()){
      VaultQueue.check(iterator.next());
      store.getSaveVault().sync();
      throw null;
    }
    runOnUiThread(new LaunchTask2(this,"",findings0,cancelled));
  }

  private void vaultRunNextAsync(java.util.ArrayList<?>queue,java.util.ArrayList<String[]>findings1,boolean cancelled,DialogInterface dialog,int which){
    io.execute(new LaunchTask2(this,queue,findings1,cancelled));
  }

  private void vaultAfterRun(java.util.ArrayList<?>queue,java.util.ArrayList<String[]>findings2,boolean cancelled,DialogInterface dialog,int which){
    Iterator<?> iterator=queue.iterator();
    if(iterator.hasNext()){
      VaultQueue.check(iterator.next());
      throw null;
    }
    vaultStep(findings2,1,cancelled);
  }

  /**
   * afterAllFiles is stored first. If the per-package settings screen cannot open, the general
   * all-files screen is used.
   */
  private void openAllFilesSettings(Runnable onceGranted,DialogInterface dialog,int which){afterAllFiles=onceGranted;try{startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,Uri.parse("package:"+getPackageName())));}catch(Exception ignored){startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));}}

  private static void setDialogMessage(ProgressDialog dialog, String text) {
    dialog.setMessage(text);
  }
}
