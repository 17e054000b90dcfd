/*
 * Collects the display-list entries of one channel and writes them out as one frame. Placement
 * methods reserve depths from the depth counter shared through the Context, so entries added
 * through any group get distinct depths. Replacement methods take the depth from the caller
 * instead. Moves, removals and plain items do not reserve a depth. Entries are kept in insertion
 * order. render writes each entry's definitions. renderAll writes the codec, the action blocks,
 * the stream data and the sound start, then the entries' placements and the label, and ends the
 * frame.
 */
package app.image;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class ItemGroup {

    protected int channel;
    protected Vector items = new Vector();
    protected String label;
    protected boolean stopped;
    protected Context player;
    protected boolean loop;
    protected byte[] data;
    protected SwfTag filter;
    protected SampleSource source;
    /**
     * A negative value means no codec is set. renderAll writes the codec only when this is zero or
     * more.
     */
    protected int codecType = -1;
    protected byte[] codecData;
    protected SwfTag extra;

    protected ItemGroup(int channel, Context player) {
        this.channel = channel;
        this.player = player;
    }

    public SwfTag getFilter() {
        return filter;
    }

    public void setFilter(SwfTag filter) {
        this.filter = filter;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setCodec(int codec, byte[] codecData) {
        this.codecType = codec;
        this.codecData = codecData;
    }

    /**
     * Stores the container as this group's sound source so renderAll later starts it. Rate codes 0
     * to 3 map to 5500, 11000, 22000 and 44000 Hz, and any other code falls back to 22000. For
     * example, code 1 with 250 ms gives 11000 * 250 / 1000 = 2750 samples. The long cast keeps the
     * product from overflowing int: 44000 * 50000 ms is 2.2 billion.
     */
    public int toSamples(SampleSource container, int milliseconds) {
        this.source = container;
        int sampleRate;
        switch (container.getRateCode()) {
            case 0: sampleRate =  5500; break;
            case 1: sampleRate = 11000; break;
            case 2: sampleRate = 22000; break;
            case 3: sampleRate = 44000; break;
            default: sampleRate = 22000;
        }
        // The samples that the given milliseconds hold at that rate: at 44000 Hz, 500 ms yields
        // 22000.
        return (int) ((long) sampleRate * milliseconds / 1000);
    }

    public SampleSource getSource() {
        return source;
    }

    public SwfTag getExtra() {
        return extra;
    }

    public void setExtra(SwfTag extra) {
        this.extra = extra;
    }

    /**
     * Replaces any earlier extra tag with a new, empty one and returns it so the caller can fill
     * it. renderAll writes its bytes as an action block.
     */
    public SwfTag newExtra(int version) {
        this.extra = new SwfTag(0, version);
        return extra;
    }

    public int getChannel() {
        return channel;
    }

    /**
     * Returns a new array on each call, so changing the array does not change the group. The
     * PlacedObject elements themselves are the same objects the group holds.
     */
    public PlacedObject[] getItems() {
        PlacedObject[] b = new PlacedObject[items.size()];
        items.copyInto(b);
        return b;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Once set, the flag is not cleared by this class. Every later renderAll emits a stop action
     * block.
     */
    public void stop() {
        stopped = true;
    }

    public Instance addPlacement(Resource source, int startOffset, int endOffset) {
        return addPlacementAt(source, new Style(startOffset, endOffset), null, -1, -1);
    }

    public Instance addPlacementWith(Resource source, Style matrix, Props cxform) {
        return addPlacementAt(source, matrix, cxform, -1, -1);
    }

    public Instance addPlacementAt(Resource source, Style matrix, Props cxform, int ratio, int clipDepth) {
        // Reserving a depth and advancing the movie's counter must happen together so placements
        // added through any group get distinct depths. The replacements take the depth from the
        // caller and leave the counter untouched.
        int id = player.getNextDepth();
        Instance tone = new Instance(source, id);
        player.setNextDepth(id+1);
        // A null matrix is replaced by a default one, so a placement never holds a null matrix from
        // this path.
        if (matrix == null) matrix = new Style();
        // A ratio or clip depth of -1 is what the shorter overloads pass when no explicit value is
        // given.
        PlacedObject bundle = new PlacedObject(tone, matrix, cxform, null, ratio, clipDepth, this.channel, false, false, null);
        items.addElement(bundle);
        return tone;
    }

    /**
     * Builds the same entry as addPlacementAt, except the depth is the given id and the second
     * boolean flag is set instead of the first.
     */
    public Instance addReplacement(Resource source, int id, Style matrix, Props cxform, int ratio, int clipDepth) {
        Instance tone = new Instance(source, id);
        if (matrix == null) matrix = new Style();
        PlacedObject bundle = new PlacedObject(tone, matrix, cxform, null, ratio, clipDepth, this.channel, false, true, null);
        items.addElement(bundle);
        return tone;
    }

    /**
     * Wraps the resource with the one-argument PlacedObject constructor. No depth is reserved and
     * no channel is passed.
     */
    public void addItem(Resource source) {
        items.addElement(new PlacedObject(source));
    }

    /**
     * Reserves a depth like addPlacementAt. It fixes ratio and clip depth at -1 and carries the
     * name and clip actions into the entry.
     */
    public Instance addNamedPlacement(Resource source, Style matrix, Props cxform, String name
    , SwfTag[] clipActions) {
        int id = player.getNextDepth();
        Instance tone = new Instance(source, id);
        player.setNextDepth(id+1);
        if (matrix == null) matrix = new Style();
        PlacedObject bundle = new PlacedObject(tone, matrix, cxform, name, -1, -1, this.channel, false, false, clipActions);
        items.addElement(bundle);
        return tone;
    }

    public Instance addNamedReplacement(Resource source, int id, Style matrix, Props cxform, String name
    , SwfTag[] clipActions) {
        Instance tone = new Instance(source, id);
        if (matrix == null) matrix = new Style();
        PlacedObject bundle = new PlacedObject(tone, matrix, cxform, name, -1, -1, this.channel, false, true, clipActions);
        items.addElement(bundle);
        return tone;
    }

    /**
     * Builds the entry from the instance and this channel only. The instance's existing depth is
     * used, and nothing is reserved.
     */
    public void addRemoval(Instance instance) {
        items.addElement(new PlacedObject(instance, channel));
    }

    public void addMove(Instance instance, int start, int end) {
        addMoveAt(instance, new Style(start, end), null, -1);
    }

    public void addMoveWith(Instance instance, Style matrix, Props cxform) {
        addMoveAt(instance, matrix, cxform, -1);
    }

    /**
     * Unlike the placement methods, a null matrix is passed on as is. addMoveWith can therefore
     * add a move with no matrix. The first boolean flag is set and clip depth is always -1.
     */
    public void addMoveAt(Instance instance, Style matrix, Props cxform, int ratio) {
        PlacedObject bundle = new PlacedObject(instance, matrix, cxform, null, ratio, -1, this.channel, true, false, null);
        items.addElement(bundle);
    }

    /**
     * Calls writeDefine on each entry in the order the entries were added.
     */
    protected void render(Context context, RemoteSession pkg, RemoteSession collector)
    throws IOException {
        // write bundle items
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            PlacedObject bundle = (PlacedObject) e.nextElement();
            bundle.writeDefine(context, pkg, collector);
        }
    }

    /**
     * The output order is: codec, extra action, stop action, filter action, stream block, sound
     * start, each entry's placement, label, then the frame end.
     */
    protected void renderAll(Context context, RemoteSession pkg, RemoteSession collector)
    throws IOException {
        if (codecType >= 0) {
            collector.write(codecType, false, codecData);
        }
        // The extra tag and the stop flag each open their own action block, so with both set two
        // blocks are written.
        if (extra != null) {
            Layer channelConf = collector.doAction();
            ActionHandler conf = channelConf.newBlock(0);
            conf.writeBytes(extra.bytes);
            channelConf.done();
        }
        if (stopped) {
            Layer channelConf = collector.doAction();
            ActionHandler conf = channelConf.newBlock(0);
            conf.stop();
            conf.end();
            channelConf.done();
        }
        if (filter != null) {
            filter.apply(collector.doAction());
        }
        if (data != null) {
            collector.soundStreamBlock(data);
        }
        // source is set only by toSamples. The sound is started with SoundInfo built from fixed
        // arguments, whatever the container holds.
        if (source != null) {
            collector.startSound(source.define(context, pkg, collector), new SoundInfo(true, false, null, -1, -1, 0));
        }
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            PlacedObject pkgItem = (PlacedObject) e.nextElement();
            pkgItem.writePlace(context, pkg, collector);
        }
        // The label is written only when one was set, and it carries the loop flag.
        if (label != null) collector.writeLabel(label, loop);
        // showFrame is always called last, after every item has been rendered into the collector.
        collector.showFrame();
    }

}
