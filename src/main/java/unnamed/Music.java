/*
 * Wraps one MMAPI Player built from a bundled resource. The constructor derives a MIME type from
 * the file extension, and loadPlayer reads the bytes through Game.loadBytes, realizes the player
 * and sets its volume. play and stop drive the player afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Music {
public Player player ;
 String mediaType ;

 public Music(String path)
{
    mediaType = "";
    player = loadPlayer(path);
}

private Player loadPlayer(String resId)
{
    return loadPlayer(resId, -1);
}

private Player loadPlayer(String resId, int loopCount)
{
     Player result = null;
    int dot;
    if((dot = resId.indexOf(".")) >= 0)
    {
        mediaType = resId.substring(dot + 1, resId.length());
        // Only mid, wav and mp3 are translated. Any other extension is passed on as is, and a name
        // with no dot leaves the type empty.
        if(mediaType.equals("mid"))
            mediaType = "audio/midi";
        else
        if(mediaType.equals("wav"))
            mediaType = "audio/x-wav";
        else
        if(mediaType.equals("mp3"))
            mediaType = "audio/mpeg";
    }
    try
    {
         ByteArrayInputStream input = null;
        // The path is plain concatenation, so "a.mid" is read from "/musica.mid" and any separator
        // must come with resId.
        byte fileData[] = Game.loadBytes((new StringBuffer()).append("/music").append(resId).toString());
        result = Manager.createPlayer(input = new ByteArrayInputStream(fileData), mediaType);
        result.realize();
        result.setLoopCount(loopCount);
         VolumeControl vc = (VolumeControl)((Controllable) (result)).getControl("VolumeControl");
        vc.setLevel(Game.volume);
        // Sampled formats are set back to a single playback after the indefinite loop set above.
        if(mediaType.equals("audio/x-wav") || mediaType.equals("audio/mpeg"))
            result.setLoopCount(1);
        input.close();
    }
    catch(Exception e)
    {
        // A failure is only printed. result is null if creation failed, and otherwise holds the
        // player as far as it was set up.
        e.printStackTrace();
    }
    return result;
}

public final void play(int loopCount)
{
    if(!Game.musicOn)
        return;
    if(player == null)
        return;
    try
    {
        // A count of 0 or less becomes -1, which MMAPI treats as looping indefinitely; this also
        // overrides the single playback set for sampled formats.
        if(loopCount <= 0)
            loopCount = -1;
        player.setLoopCount(loopCount);
        player.start();
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
}

public final void stop()
{
    if(player == null)
        return;
    try
    {
        if(Device.isModel("V8") || Device.isModel("E680"))
            player.deallocate();
        player.stop();
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
}

 
 
}
