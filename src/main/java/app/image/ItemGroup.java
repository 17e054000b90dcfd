package app.image;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class ItemGroup {

    protected int channel;
    protected Vector items = new Vector();
    protected String label;
    protected boolean stopped;
    protected Player player;
    protected boolean loop;
    protected byte[] data;
    protected Filter filter;
    protected SoundSource source;
    protected int codecType = -1;
    protected byte[] codecData;
    protected DataBlock extra;

    protected ItemGroup(int channel, Player player) {
        this.channel = channel;
        this.player = player;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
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

    public int toFrames(SoundSource container, int milliseconds) {
        // Side effect: the container is kept as this group's source, and renderAll later writes it
        // as a sound.
        this.source = container;
        int sampleRate;
        // Rate codes 0 to 3 map to 5500, 11000, 22000 and 44000 Hz; any other code falls back to
        // 22000.
        switch (container.getRateCode()) {
            case 0: sampleRate =  5500; break;
            case 1: sampleRate = 11000; break;
            case 2: sampleRate = 22000; break;
            case 3: sampleRate = 44000; break;
            default: sampleRate = 22000;
        }
        // Integer division makes this zero whenever the sample count is below the rate, so
        // toFrames then returns 0 for any duration. At 44000 Hz with 88000 samples it gives 2, so
        // 500 ms yields 1000.
        int samplesPerMs = container.getSampleCount() / sampleRate;
        return samplesPerMs * milliseconds;
    }

    public SoundSource getSource() {
        return source;
    }

    public DataBlock getExtra() {
        return extra;
    }

    public void setExtra(DataBlock extra) {
        this.extra = extra;
    }

    public DataBlock newExtra(int maxSize) {
        this.extra = new DataBlock(0, maxSize);
        return extra;
    }

    public int getChannel() {
        return channel;
    }

    /**
     * Returns a fresh array, so callers can change it without altering the stored list.
     */
    public Placement[] getItems() {
        Placement[] b = new Placement[items.size()];
        items.copyInto(b);
        return b;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void stop() {
        stopped = true;
    }

    public Instance addTone(Definition source, int startOffset, int endOffset) {
        return addToneAt(source, new Range(startOffset, endOffset), null, -1, -1);
    }

    public Instance addToneWith(Definition source, Range loop, Modifier after) {
        return addToneAt(source, loop, after, -1, -1);
    }

    public Instance addToneAt(Definition source, Range loop, Modifier after, int channel, int cursor) {
        // Reserving an id and advancing the player's counter must happen together so tones added
        // through any group get distinct ids. The Mixed variants take the id from the caller and
        // leave the counter untouched.
        int id = player.getNextId();
        Instance tone = new Instance(source, id);
        player.setNextId(id+1);
        // A null range is replaced by a default Range, so a Placement never holds a null loop from
        // this path.
        if (loop == null) loop = new Range();
        // A channel or cursor of -1 is what the shorter overloads pass when no explicit value is
        // given.
        Placement bundle = new Placement(tone, loop, after, null, channel, cursor, this.channel, false, false, null);
        items.addElement(bundle);
        return tone;
    }

    public Instance addToneMixed(Definition source, int id, Range loop, Modifier after, int channel, int cursor) {
        Instance tone = new Instance(source, id);
        if (loop == null) loop = new Range();
        Placement bundle = new Placement(tone, loop, after, null, channel, cursor, this.channel, false, true, null);
        items.addElement(bundle);
        return tone;
    }

    public void addItem(Definition source) {
        items.addElement(new Placement(source));
    }

    public Instance addLabeledTone(Definition source, Range loop, Modifier after, String label
    , DataBlock[] fx) {
        int id = player.getNextId();
        Instance tone = new Instance(source, id);
        player.setNextId(id+1);
        if (loop == null) loop = new Range();
        Placement bundle = new Placement(tone, loop, after, label, -1, -1, this.channel, false, false, fx);
        items.addElement(bundle);
        return tone;
    }

    public Instance addLabeledToneMixed(Definition source, int id, Range loop, Modifier after, String label
    , DataBlock[] fx) {
        Instance tone = new Instance(source, id);
        if (loop == null) loop = new Range();
        Placement bundle = new Placement(tone, loop, after, label, -1, -1, this.channel, false, true, fx);
        items.addElement(bundle);
        return tone;
    }

    public void addHandle(Instance handle) {
        items.addElement(new Placement(handle, channel));
    }

    public void addHandleRange(Instance handle, int start, int end) {
        addHandleAt(handle, new Range(start, end), null, -1);
    }

    public void addHandleWith(Instance handle, Range loop, Modifier after) {
        addHandleAt(handle, loop, after, -1);
    }

    public void addHandleAt(Instance handle, Range loop, Modifier after, int channel) {
        Placement bundle = new Placement(handle, loop, after, null, channel, -1, this.channel, true, false, null);
        items.addElement(bundle);
    }

    /**
     * Renders only the placements; the group's own codec, config, data and label are written only
     * by renderAll.
     */
    protected void render(BuildContext context, TagWriter pkg, TagWriter collector)
    throws IOException {
        // write bundle items
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            Placement bundle = (Placement) e.nextElement();
            bundle.render(context, pkg, collector);
        }
    }

    /**
     * Output order is fixed: codec, extra config, stop block, filter, data, sound, items, label,
     * then finish. Reordering changes the emitted stream.
     */
    protected void renderAll(BuildContext context, TagWriter pkg, TagWriter collector)
    throws IOException {
        if (codecType >= 0) {
            collector.writeCodec(codecType, false, codecData);
        }
        // The extra block goes out as one entry holding its raw bytes.
        if (extra != null) {
            Block channelConf = collector.newBlock();
            Entry conf = channelConf.getEntry(0);
            conf.setBytes(extra.bytes);
            channelConf.done();
        }
        // stop() only sets a flag; the stop entry is emitted here, once per render.
        if (stopped) {
            Block channelConf = collector.newBlock();
            Entry conf = channelConf.getEntry(0);
            conf.stop();
            conf.end();
            channelConf.done();
        }
        if (filter != null) {
            filter.writeTo(collector);
        }
        if (data != null) {
            collector.writeData(data);
        }
        if (source != null) {
            collector.writeSound(source.build(context, pkg, collector), new SoundInfo(true, false, null, -1, -1, 0));
        }
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            Placement pkgItem = (Placement) e.nextElement();
            pkgItem.renderAll(context, pkg, collector);
        }
        // The loop flag is written only together with a label, so a group without a label never
        // emits it.
        if (label != null) collector.writeLabel(label, loop);
        // finish is always called last, after every item has been rendered into the collector.
        collector.finish();
    }

}
