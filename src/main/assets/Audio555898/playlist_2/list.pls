[playlist]
File1=track_2.wav
Title1=Second chime
Length1=1
File2=track_3.wav
Title2=Third chime
Length2=1
NumberOfEntries=2
Version=2
